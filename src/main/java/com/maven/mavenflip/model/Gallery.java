package com.maven.mavenflip.model;

import java.io.Serializable;

/** A gallery hotspot on a page (only its area is read). */
public class Gallery implements Serializable {
    public int x;
    public int y;
    public int width;
    public int height;
}
