package dk.ralvotra.babyapp;

/**
 * Implementations build a Road from input they already hold; parse takes no arguments.
 */
public interface Parser {

	Road parse();
}
