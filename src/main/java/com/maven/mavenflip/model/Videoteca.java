package com.maven.mavenflip.model;

/** A video of the video library (filled by Gson). */
public class Videoteca {
    public String title;
    public String uri = "";
    public String category;
}
