package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An edition. Fields are public so the Kotlin screens read them as properties with platform
 * types. data is epoch ms; downloadStatus runs 0..100 (100 = every page stored offline).
 */
public class Issue implements Serializable {
    public int dbId;
    public Integer idPublish;
    public String cd = "";
    public String ed = "";
    public String titulo;
    public String capaedicao;
    public long data;
    public String numero;
    public String acesso = "";
    public String linkshare;
    public int favority;
    public int downloadStatus;
    public List<Page> pages = new ArrayList<>();
    public List<Index> indexes = new ArrayList<>();
}
