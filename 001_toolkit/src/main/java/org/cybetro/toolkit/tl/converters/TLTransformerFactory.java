/*
 * Builds a TLTransformer from a class name alone, so callers can choose an implementation at run
 * time.
 */
package org.cybetro.toolkit.tl.converters;

public final class TLTransformerFactory {
  public static TLTransformer getTransformer(final String className, final ClassLoader classloader)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Loads and initializes the class through the given loader and calls its public no-argument
    // constructor; a class that does not implement TLTransformer fails here with
    // ClassCastException.
    return (TLTransformer) Class.forName(className, true, classloader).newInstance();
  }
}
