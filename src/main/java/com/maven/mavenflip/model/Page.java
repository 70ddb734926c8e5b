package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One page of an edition: its single-page PDF, thumbnail, text and hotspots. */
public class Page implements Serializable {
    public int dbId;
    public int pageId;
    public String ed = "";
    public String cd;
    public String pdf;
    public String thumb = "";
    public String textURL = "";
    public String textContent = "";
    public int favority;
    public int width;
    public int height;
    public List<Link> links = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();
    public List<Gallery> galleries;
}
