/*
 * Immutable record of one daily check-in item: its id, its title, and the yyyy-MM-dd day it
 * started.
 */
package com.elvaria.daka;

/** 一项每日打卡：身份、名称、从哪天开始算（yyyy-MM-dd）。 */
public class Task {
    public final String id;
    public final String title;
    public final String created;

    public Task(String id, String title, String created) {
        this.id = id;
        this.title = title;
        this.created = created;
    }
}
