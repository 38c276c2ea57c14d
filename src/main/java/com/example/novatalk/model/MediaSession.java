package com.example.novatalk.model;

/**
 * The media session that media/connect answers with. The app reads none of its fields: only the
 * success of the reply matters.
 */
public class MediaSession {
}
