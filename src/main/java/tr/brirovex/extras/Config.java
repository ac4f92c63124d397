/*
 * Empty class with no fields or methods.
 */
package tr.brirovex.extras;

public class Config {
}
