// Stand-in for the game's problem reporter used while saving and loading entities.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
