/*
 * Names which end of a paged list a loading row belongs to; the name is a public, mutable field.
 */
package com.calterel.android.calterel.model;

/**
 * A loading row at one end of a list that loads more as it scrolls; its name ("up" or "down") says which end.
 */
public class Loader {

    public String name;

    public Loader(String name) {
        this.name = name;
    }
}
