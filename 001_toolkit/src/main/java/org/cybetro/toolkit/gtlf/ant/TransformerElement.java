package org.cybetro.toolkit.gtlf.ant;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.cybetro.toolkit.tl.ant.TLConvertorTask;

/**
 * The nested &lt;transformer class="..."&gt; element of TLConvertorTask: the transformer class
 * and the classpath to load it from.
 */
public class TransformerElement {

    private Project project;

    private String transformerClass;

    private Path classpath;

    /**
     * Called by the task when the element is added, before Ant sets its attributes.
     */
    public void configure(TLConvertorTask task) {
        this.project = task.getProject();
    }

    public void setClass(String className) {
        this.transformerClass = className;
    }

    /**
     * @return the transformer class, or null for the task's default transformer
     */
    public String getTransformerClass() {
        return transformerClass;
    }

    public void setClasspath(Path path) {
        createClasspath().append(path);
    }

    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(project);
        }
        return classpath.createPath();
    }

    public void setClasspathRef(Reference ref) {
        createClasspath().setRefid(ref);
    }

    /**
     * @return the classpath, or null when none is given
     */
    public Path getClassPath() {
        return classpath;
    }
}
