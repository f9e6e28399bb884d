package dk.ralvotra.babyapp;

/**
 * Implementations build a Route from input they already hold; parse takes no arguments.
 */
public interface Parser {

	Route parse();
}
