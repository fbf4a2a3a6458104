/*
 * Evaluates small text expressions of the form %{func(args)} against a file name and content set
 * beforehand. valueOf strips the %{ } wrapper. executeFormula then splits the call into a method
 * name and comma-separated arguments and evaluates nested calls first. It infers each argument as
 * int, boolean or String and invokes the matching declared method of this class by reflection.
 * Text not starting with %{ is returned unchanged, and setContent and setFileName must be called
 * before an expression reads content() or filename().
 */
package org.cybetro.toolkit.gtlf.converters;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a functionality to provide an expression for converting 
 * a value of other tag text. currently, the provided expression format is as 
 * follows:
 * <pre>
 * e.g, %{regx(content(), 'EXIT_STATUS=(.*)')}
 * </pre>
 * 
 */
public class Expression {
    
    private static final String EXP_SPEC = "%{";
    
    String content = null;
    
    String filename = null;

    /**
     * Filled on the first String argument in executeFormula and reused as the reflective parameter
     * type after that.
     */
    static Class stringClass;


    /**
     * sets the full content of a file, ex, .suc, .err, .log file.     
     */ 
    public void setContent(String content) {
        this.content = content;
    }
    
    public void setFileName(String name) {
       filename = name;
    }
    
    /**
     * Private, yet callable from expressions, because executeFormula looks methods up with
     * getDeclaredMethod and makes them accessible.
     */
    private String content() {
	return content;
    }
    
    public String filename() {
	return filename;
    }
    
    /**
     * 
     * @param regx example, '^.*EXIT_STATUS=(.*)$'
     * @return returns the value determined by the given regx expresssion. 
     */ 	
    public String regx(String string, String regx, int group, 
        boolean multiline) 
    {
	// Only the first match is used, and group 0 is the whole match: on "A=1" with pattern
	// "A=(.*)", group 0 gives "A=1" and group 1 gives "1". An invalid pattern or a group index
	// beyond the pattern's groups is caught and yields null, the same as no match.
	Pattern pattern = null;
	try {
    	    if ( multiline ) {
    		pattern = Pattern.compile(regx, Pattern.MULTILINE);
	    }
	    else
    		pattern = Pattern.compile(regx);
	    Matcher m = pattern.matcher(string);
	    if ( !m.find() ) return null;
	    return m.group(group);
        } 
	catch(Exception e) {
	    System.err.println("Invalid Regx, "+e.getClass()+", "+e.getMessage());	
	    return null;
	}
    }
    
    public String regx(String str, String regx) {
	return regx(str, regx, 0, false);
    }
    
    public String regx(String str, String regx, int group) {
	return regx(str, regx, group, false);
    }
    
    public String basename(String name) {
	// Cuts at the last dot only when some dot sits past position 0: "testConfig.suc" gives
	// "testConfig", "a.b.c" gives "a.b", and ".profile" is returned whole.
	if ( name.indexOf('.') > 0 ) {
	    return name.substring(0, name.lastIndexOf('.'));
	} else
	    return name;
    }
    
   
    public String valueOf(String expression) {
	if ( expression.startsWith(EXP_SPEC) ) {
	    if ( !expression.endsWith("}") ) {
		throw new IllegalArgumentException("missing '}' at the end of " +
		    "'%{}' expression."); 
	    }
	    
	    // Drops the two-character "%{" prefix and the closing brace, so "%{ basename(filename())
	    // }" becomes "basename(filename())".
	    String formula = expression.substring(2, expression.length() - 1)
	        .trim();
	    
	    return executeFormula(formula);
	}
	else 
	    return expression;
    }
    
    
    private String executeFormula(String formula) {
	validateFormula(formula);
	Method func = null;
	// The name is lower-cased before lookup, so only methods whose names are entirely lower case
	// can be reached from an expression.
	String func_name = formula.substring(0, formula.indexOf('(')).trim()
	    .toLowerCase();
	String paramStr = formula.substring(formula.indexOf('(') + 1, 
	    formula.length() - 1).trim();
	String[] params = paramStr.split(",");
	Class[] paramTypes = null;
	Object[] paramsObjects = null;
	// An empty argument list, as in content(), leaves both arrays null, which getDeclaredMethod
	// and invoke treat as a call with no arguments.
	if ( params.length > 0 && params[0].trim().length() > 0 ) {
	    paramTypes = new Class[params.length];
	    paramsObjects = new Object[params.length];
	}
			 
	for ( int i = 0; i < params.length; i ++ ) {
	    String parameter = params[i].trim().toLowerCase();
	    // A nested call is evaluated first, and its String result replaces the argument text
	    // before its type is inferred.
	    if ( isFunction(parameter) ) {
		params[i] = executeFormula(parameter);
	    }
	    
	    // Slash- or quote-wrapped text like /a(b)/ or 'a(b)' is never run as a call. After the
	    // slashes or quotes are removed, type inference still applies, so /12/ becomes an int.
	    params[i] = getUnEscapedString(params[i]);
	    
	    if ( params[i].trim().length() > 0 ) {
	        // isDigits relies on Integer.parseInt, so "-3" also becomes an int, while a number
	        // outside the int range stays a String.
	        if ( isDigits(params[i]) ) {
		    paramTypes[i] = Integer.TYPE;
		    paramsObjects[i] = Integer.valueOf(params[i]);
		}
		else if ( isBoolean(params[i]) ) {
		    paramTypes[i] = Boolean.TYPE;
		    paramsObjects[i] = Boolean.valueOf(params[i]);
		}
		else {
		    if ( stringClass == null ) stringClass = classForName("java.lang.String");
		    paramTypes[i] = stringClass;
		    paramsObjects[i] = params[i];
		}
	    }
	}
	
	try {
    	    // The lookup needs exact parameter types: regx(s,'p',1,false) resolves to
    	    // regx(String,String,int,boolean), and a wrong count or type ends in the
    	    // RuntimeException below.
    	    func = getClass().getDeclaredMethod(func_name, paramTypes);
	    func.setAccessible(true);
	    return (String) func.invoke(this, paramsObjects);
		
        } catch (Exception e) {
    	    throw new RuntimeException("Invalid function: " + func_name, e);
        }
    }
    
    
    private static boolean isEscaped(String s) {
	if ( (s.startsWith("/") && s.endsWith("/")) || (s.startsWith("'") && s.endsWith("'")) ) {
	    return true;
	}
	return false;
    }
    
    private static String getUnEscapedString(String s) {
	if ( isEscaped(s) ) {
	    //remove the first and last escape character, '/' or the quote.
	    return s.substring(1, s.length() - 1);
	}
	return s;
    }
    
    
    private static boolean isFunction(String expression) {
	if ( isEscaped(expression) ) return false;
	// indexOf > 0 requires a name before the parenthesis, so "(x)" is not run as a call.
	if ( expression.indexOf('(') > 0 && 
	     expression.endsWith(")") ) 
	{
	    return true;
	}
	else
	    return false;	
    }
    
    private void validateFormula(String formula) {
	int i=0, j=0;
	char[] chars = formula.toCharArray();
	// Only the counts of '(' and ')' are compared, not their nesting, so ")(" passes this check.
	for(int k=0; k < chars.length; k++) {
	    char c = chars[k];
	    if ( c == '(' ) i++;
	    if ( c == ')' ) j++;
	}
	if ( i != j ) {
	    throw new IllegalArgumentException("'(' and ')' is not matched.");
	}
    }

    private static boolean isDigits(String str) {
	try {
	    Integer.parseInt(str.trim());
	    return true;
	} catch(Exception e) {
	    return false;
	}
    }
    
    private static boolean isBoolean(String s) {
	String string = s.trim();
	if ( string.equalsIgnoreCase("true") || 
	     string.equalsIgnoreCase("false") ) 
	{
	    return true;
	}
	return false;
    }
    
    public static void main(String[] args) {
	Expression e = new Expression();
	String content = "HOSTNAME=testhost01.example\n" + 
	    	"EXIT_STATUS=SUCCESS\n\n\n" + 
	    	"Check log file in subdir RunSQLinDB2 " +
		"for detail !\n";
	e.setContent(content);
        e.setFileName("testConfig.suc");
	System.out.println(e.valueOf("%{basename(filename())}"));
	
	System.out.println(e.valueOf("%{regx(content(),'EXIT_STATUS=(.*)',"+
	    "1,false) }"));
	    
	System.out.println(e.valueOf("%{regx(content(),'EXIT_STATUS=(.*)',"+
	    "1) }"));
	    
	System.out.println(e.valueOf("%{regx(content(),'EXIT_STATUS=(.*)') }"));
    }

    // resolves a class by name, rethrowing a missing class as NoClassDefFoundError
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
