package com.maven.mavenflip.events

/**
 * Posted sticky by MavenFlipApp when the start-up sync has stored the publications and editions.
 */
class EventUpdatedCompleted
