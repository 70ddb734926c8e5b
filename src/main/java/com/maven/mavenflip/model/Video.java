package com.maven.mavenflip.model;

import java.io.Serializable;

/** A video hotspot on a page; online = 1 for an online (YouTube) video. */
public class Video implements Serializable {
    public int dbId;
    public int x;
    public int y;
    public int width;
    public int height;
    public int online;
    public String href = "";
    public String icon;
    public String video_id;
}
