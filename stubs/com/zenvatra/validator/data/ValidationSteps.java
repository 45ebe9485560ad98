// Stand-in for the SOML library's data validation steps.
package com.zenvatra.validator.data;

import java.util.Arrays;
import java.util.List;

public enum ValidationSteps {
    CARDINALITY("cardinality");

    private final String step;

    ValidationSteps(String step) {
        this.step = step;
    }

    public static ValidationSteps getStep(String name) {
        return Arrays.stream(values()).filter(s -> s.step.equals(name)).findFirst().orElse(null);
    }

    public static List<String> getAvailable() {
        return Arrays.stream(values()).map(s -> s.step).toList();
    }
}
