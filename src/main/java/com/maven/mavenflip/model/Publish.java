package com.maven.mavenflip.model;

import java.io.Serializable;

/** A publication (cd = its code in the web service). */
public class Publish implements Serializable {
    public int dbId;
    public String cd = "";
    public String titulo;
    public String sobre;
}
