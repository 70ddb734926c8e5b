package com.maven.mavenflip.model;

/** A page whose text holds the searched word: idPage = Page.dbId, pageid = server pageId, number 1-based. */
public class TextItemSearch {
    public int idPage;
    public int pageid;
    public String cd = "";
    public String ed = "";
    public int number;
    public String textContent = "";
}
