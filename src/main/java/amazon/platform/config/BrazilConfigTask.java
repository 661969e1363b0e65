/*
 * Ant task that copies brazil-config directories into a single target directory. Sources come from
 * nested filesets, from named packages found through project properties of the form
 * brazil.package.<name>-....base.dir, or, in auto mode, from every dependency whose base dir has a
 * brazil-config directory. Auto mode is on by default, and the first explicitly added fileset or
 * package turns it off unless the auto attribute was set. execute() gathers the sources, checks
 * that a dir and at least one source exist, then copies each included file under the same relative
 * path.
 */
package amazon.platform.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

public class BrazilConfigTask extends Task {
  private final static FileUtils utils = FileUtils.getFileUtils();
    private final ArrayList files = new ArrayList();
    private File directory;
    private boolean auto = true;
    private boolean override = false;

    public void setDir(File directory) {
      this.directory = directory.getAbsoluteFile();
    }

  /**
   * Setting auto explicitly marks it as overridden, so adding filesets afterwards no longer
   * switches auto discovery off.
   */
  public void setAuto(boolean auto) {
    this.override = true;
    this.auto = auto;
  }

    public void addConfiguredFileSet(FileSet fs) {
      // An explicit source implies the caller wants only listed sources, so auto discovery is
      // disabled unless already chosen.
      if (!this.override) 
        setAuto(false);
	    files.add(fs);
    }

  public void addConfiguredPackage(ConfigPackage mp) {
    FileSet fs = new FileSet();
    fs.setProject(getProject());

    // For name Foo, a key such as brazil.package.Foo-1.0.base.dir matches; the first match in the
    // properties' iteration order is taken.
    String prefix = "brazil.package."+mp.name+"-";
    String p = null;
    for (Iterator i = getProject().getProperties().entrySet().iterator();i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String k = (String) e.getKey();
      if (k.startsWith(prefix) && k.endsWith(".base.dir")) {
        p = (String) e.getValue();
        break;
      }
    }
    if (p == null) {
      throw new BuildException("Could not find package "+mp.name);
    }

    File file = new File(p, "brazil-config");
    if (!file.exists()) {
      System.err.println("Could not find brazil-config in package "+mp.name+" @ "+file);
      return; // Some packages contain no brazil-config - and that is ok
    }
    // The base is the package dir and the include keeps the brazil-config/ prefix, so copied files
    // land under dir/brazil-config/.
    fs.setDir(file.getParentFile());
    fs.setIncludes("brazil-config/**");

    addConfiguredFileSet(fs);
  }

  private void addAllDependenciesWithBrazilConfig() {
    boolean found = false;
    for (Iterator i = getProject().getProperties().entrySet().iterator();i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String k = (String) e.getKey();
      if (k.startsWith("brazil.package.") && k.endsWith(".base.dir")) {
        File file = new File( (String) e.getValue(), "brazil-config");
        // Dependencies without a brazil-config directory are skipped rather than treated as
        // errors.
        if (!file.isDirectory()) continue;

        FileSet fs = new FileSet();
        fs.setProject(getProject());
        fs.setDir(file.getParentFile());
        fs.setIncludes("brazil-config/**");
        addConfiguredFileSet(fs);
        found = true;
      }
    }
    if (!found) System.err.println("No brazil-config was found in dependencies");
  }

	public void execute() throws BuildException {
    // Discovery runs before the checks so that its filesets can satisfy the requirement for at
    // least one source.
    if (auto) addAllDependenciesWithBrazilConfig();

		if (directory == null)
			throw new BuildException("dir attribute required");
        if (files.size() == 0)
			throw new BuildException("brazil-config source required");

		directory.mkdirs();
		Project project = getProject();
		for (Iterator j = files.iterator();j.hasNext();) {
			FileSet fs = (FileSet) j.next();
			DirectoryScanner ds = fs.getDirectoryScanner(project);
			String[] files = ds.getIncludedFiles();
			for (int i = 0;files != null && i < files.length;i++) {
				File src = new File(ds.getBasedir(), files[i]);
				File dst = new File(directory, files[i]);

				// Included paths can be nested, so each destination's parent directories are
				// created before copying.
				dst.getParentFile().mkdirs();
                try {
                    utils.copyFile(src, dst);
                } catch (IOException e) {
                    throw new BuildException(e);
                }
			}
        }
    }

    public static class ConfigPackage {
      private String name;
      public void setName(String name) {
        this.name = name;
      }
    }
}
