package com.maven.mavenflip.model;

/** A category of the video library (filled by Gson). */
public class VideotecaCategory {
    public int id;
    public String name = "";
}
