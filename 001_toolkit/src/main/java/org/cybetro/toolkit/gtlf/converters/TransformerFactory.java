/*
 * Loads and initializes the named class through the given class loader and instantiates it as a
 * Transformer.
 */
package org.cybetro.toolkit.gtlf.converters;

public final class TransformerFactory {

	public static Transformer getTransformer(String className,ClassLoader classloader) throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		 return (Transformer)Class.forName(className,true,classloader).newInstance();
	}

}
