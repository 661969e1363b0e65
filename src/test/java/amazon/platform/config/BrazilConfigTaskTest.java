/*
 * Drives the config-copying Ant task through a real Ant project parsed from a generated build
 * file, then checks which files land in the output folder. The setup writes two config trees and
 * one stray file under a temporary root, declares the task with taskdef, and defines four targets.
 * Each test runs one or two targets by name and inspects the file system or the thrown
 * BuildException. The @Before method runs before every test, so each one gets a fresh root and
 * project.
 */
package amazon.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BrazilConfigTask in a real Ant project, declared and configured from a build file.
 */
public class BrazilConfigTaskTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File dir;
    private Project project;

    @Before
    public void makeProject() throws Exception {
        dir = temp.getRoot();
        TestFiles.write(dir, "pkg/brazil-config/global/a.cfg", "*.*.a = 1;\n");
        TestFiles.write(dir, "other/brazil-config/app/b.cfg", "*.*.b = 2;\n");
        TestFiles.write(dir, "other/notconfig.txt", "x");
        // The property ties package Pkg to the pkg folder, which is the only link the nested and
        // auto targets have to a.cfg.
        File buildFile = TestFiles.write(dir, "build.xml",
            "<project name='t'>\n"
            + "  <taskdef name='brazilconfig' classname='amazon.platform.config.BrazilConfigTask'/>\n"
            + "  <property name='brazil.package.Pkg-1.0.base.dir' location='pkg'/>\n"
            + "  <target name='nested'>\n"
            + "    <brazilconfig dir='out'>\n"
            + "      <fileset dir='other' includes='brazil-config/**'/>\n"
            + "      <package name='Pkg'/>\n"
            + "    </brazilconfig>\n"
            + "  </target>\n"
            + "  <target name='auto'><brazilconfig dir='auto'/></target>\n"
            + "  <target name='unknown'><brazilconfig dir='out'><package name='Nope'/></brazilconfig></target>\n"
            + "  <target name='nodir'><brazilconfig><package name='Pkg'/></brazilconfig></target>\n"
            + "</project>\n");
        project = new Project();
        project.init();
        // Set before configureProject so that location='pkg' and the dir attributes resolve under
        // the temporary root rather than the working directory.
        project.setBasedir(dir.getPath());
        ProjectHelper.configureProject(project, buildFile);
    }

    @Test
    public void copiesFilesetAndPackage() {
        project.executeTarget("nested");
        assertTrue(new File(dir, "out/brazil-config/global/a.cfg").isFile());
        assertTrue(new File(dir, "out/brazil-config/app/b.cfg").isFile());
        assertEquals(false, new File(dir, "out/notconfig.txt").exists());
    }

    @Test
    public void autoCopiesEveryPackageWithConfig() {
        project.executeTarget("auto");
        assertTrue(new File(dir, "auto/brazil-config/global/a.cfg").isFile());
    }

    @Test
    public void unknownPackageOrNoDirFails() {
        String[] targets = {"unknown", "nodir"};
        String[] messages = {"Could not find package Nope", "dir attribute required"};
        for (int i = 0; i < targets.length; i++) {
            try {
                project.executeTarget(targets[i]);
                // fail throws AssertionError, which the BuildException catch does not take, so a
                // target that succeeds ends the test.
                fail(targets[i]);
            } catch (BuildException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().indexOf(messages[i]) != -1);
            }
        }
    }
}
