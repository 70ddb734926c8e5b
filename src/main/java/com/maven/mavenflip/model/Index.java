package com.maven.mavenflip.model;

import java.io.Serializable;

/** A section of an edition: the page where it starts; numberPage is 1-based. */
public class Index implements Serializable {
    public int pageId;
    public String title = "";
    public int numberPage;
}
