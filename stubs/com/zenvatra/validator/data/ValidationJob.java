// Stand-in for the SOML library's data validation job.
package com.zenvatra.validator.data;

import java.util.List;

public class ValidationJob {
    private final List<Task> tasks;

    ValidationJob(List<Task> tasks) {
        this.tasks = tasks;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public record Task(String object, String property, String instance, boolean failed) {
    }
}
