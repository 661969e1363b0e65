/*
 * Runs the validator and dumper programs in a child JVM and checks their standard output, standard
 * error and exit code. The run helper starts the child with this JVM's java binary and class path
 * and feeds it standard input. It returns stdout and stores stderr and the exit status in fields
 * that each test reads right after the call. The validator test covers success, the failure
 * listing and paths read from stdin. The dumper test covers the header, app-level overrides, key
 * filtering, a dump that parses back, and the help text.
 */
package amazon.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigFileValidator and ConfigDumper run as programs, in a child java process.
 */
public class ProgramsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by each run call, so these describe only the most recent child process.
     */
    private int exitCode_;
    private String err_;

    /** Runs mainClass with args and input on standard input; returns standard output. */
    private String run(String mainClass, String[] args, String input) throws Exception {
        String[] command = new String[args.length + 4];
        // Uses the same JVM and class path as the test, so the child can load the program classes
        // under test.
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).start();
        OutputStream stdin = process.getOutputStream();
        stdin.write(input.getBytes("UTF-8"));
        // Closing stdin gives the child end-of-file; the validator run with no arguments reads its
        // path list until then.
        stdin.close();
        String out = read(process.getInputStream());
        err_ = read(process.getErrorStream());
        exitCode_ = process.waitFor();
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void validatorReportsGoodAndBadFiles() throws Exception {
        String good = TestFiles.write(temp.getRoot(), "good.cfg", "*.*.a = ( 1, { b = c; } );\n").getPath();
        String bad = TestFiles.write(temp.getRoot(), "bad.cfg", "*.*.a = 1\n").getPath();
        String missing = temp.getRoot() + "/missing.cfg";

        String out = run(ConfigFileValidator.class.getName(), new String[] {good}, "");
        assertEquals(0, exitCode_);
        assertTrue(out.startsWith("All files successfully parsed"));

        out = run(ConfigFileValidator.class.getName(), new String[] {good, bad, missing}, "");
        assertEquals(1, exitCode_);
        // Failures are listed one per line in argument order after the count line; the missing
        // file counts as a failure along with the unparsable one.
        assertTrue(out, out.startsWith("The following 2 file(s) failed\n" + bad + "\n" + missing));

        // With no arguments the paths come from standard input, one per line.
        out = run(ConfigFileValidator.class.getName(), new String[0], good + "\n" + bad + "\n");
        assertEquals(1, exitCode_);
        assertTrue(out, out.startsWith("The following 1 file(s) failed\n" + bad));
    }

    @Test
    public void dumperPrintsConfigThatParsesBack() throws Exception {
        File root = temp.newFolder("root");
        TestFiles.write(root, "brazil-config/global/a.cfg",
            "*.*.db.host = localhost;\n*.*.db.hosts = ( \"a b\", c );\n*.*.db.opts = { \"x y\" = ( 1 ); z = \"\"; };\n"
            + "*.*.other = o;\ntest.*.db.port = 5432;\n");
        TestFiles.write(root, "brazil-config/app/A.cfg", "*.*.db.host = apphost;\n");
        String[] args = {"--root=" + root, "--domain=test", "--realm=r1", "--app=A"};

        String out = run(ConfigDumper.class.getName(), args, "");
        // The child's stderr serves as the failure message if the exit code is not 0.
        assertEquals(err_, 0, exitCode_);
        assertTrue(out, out.startsWith("Domain = test\nRealm = r1\n"));
        assertTrue(out, out.indexOf("Application Name = A\n") != -1);
        // The app file A.cfg sets db.host too, and the dump must show its value rather than the
        // global localhost.
        assertTrue(out, out.indexOf("*.*.db.host = apphost;") != -1);

        // With --keyPrefix=db the dump must leave out *.*.other yet keep the db keys, including
        // test.*.db.port.
        String[] prefixArgs = {"--root=" + root, "--domain=test", "--realm=r1", "--app=A", "--keyPrefix=db"};
        String dump = run(ConfigDumper.class.getName(), prefixArgs, "");
        assertEquals(-1, dump.indexOf("other"));
        assertTrue(dump, dump.indexOf("test.*.db.port = 5432;") != -1);
        // Saving the dump and parsing it again checks that values with spaces, nested maps and
        // empty strings are written so that they read back.
        File saved = TestFiles.write(temp.getRoot(), "dump.cfg", dump);
        assertEquals("apphost", PropertyListParser.parsePathToMap(saved.getPath()).get("*.*.db.host"));
        assertEquals("All files successfully parsed\n",
                     run(ConfigFileValidator.class.getName(), new String[] {saved.getPath()}, ""));

        run(ConfigDumper.class.getName(), new String[] {"--root=" + root, "--domain=test", "--realm=r1", "--help"}, "");
        assertEquals(0, exitCode_);
        // --help prints usage on standard error and exits with 0.
        assertTrue(err_, err_.startsWith("Usage:"));
    }
}
