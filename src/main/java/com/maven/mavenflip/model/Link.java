package com.maven.mavenflip.model;

import java.io.Serializable;

/** A link hotspot on a page: href "anchN" goes to page N, anything else is a URL. */
public class Link implements Serializable {
    public int x;
    public int y;
    public int width;
    public int height;
    public String href = "";
}
