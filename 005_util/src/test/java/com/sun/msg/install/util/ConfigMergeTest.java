/*
 * Runs ConfigMerge on small property files, passed as a new template, the old config, user values,
 * an optional renames file and the output path, and checks the merged lines. The cases show the
 * template's order and comments being kept, old values and comment marks winning, and user values
 * filling only parameters the old config lacks.
 */
package com.sun.msg.install.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigMergeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The lines are written in ISO-8859-1, the same charset merge uses to read the result back.
   */
  private String write(String name, String... lines) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
    return f.getPath();
  }

  /**
   * The output path is the last argument in every call, so the result is read from
   * args[args.length - 1].
   */
  private List<String> merge(String... args) throws Exception {
    ConfigMerge.main(args);
    return Files.readAllLines(new File(args[args.length - 1]).toPath(), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void keepsOldValuesAndCommentStateInTemplateOrder() throws Exception {
    String template = write("new.properties",
        "# host of the server", "host=<hostname>", "port=80", "#debug=false", "timeout=30");
    String old = write("old.properties",
        "timeout=60", "host=mail.example.com", "#port=8080", "obsolete=1");
    String values = write("values.properties", "host=other.example.com", "timeout=5");
    String out = tmp.getRoot() + "/out.properties";

    // obsolete is dropped, port takes the old commented 8080, #debug stays as the template has it
    // because the old file lacks debug, and old host and timeout beat the user values.
    assertEquals(Arrays.asList("# host of the server", "host=mail.example.com", "#port=8080",
        "#debug=false", "timeout=60"), merge(template, old, values, out));
  }

  @Test
  public void userValuesReachOnlyNewParameters() throws Exception {
    String template = write("new.properties", "host=<hostname>", "port=80");
    String old = write("old.properties", "port=81");
    String values = write("values.properties", "host=mail.example.com", "port=99");
    String out = tmp.getRoot() + "/out.properties";

    // host is missing from the old file, so it gets the user value; port keeps its old 81 over the
    // user's 99.
    assertEquals(Arrays.asList("host=mail.example.com", "port=81"), merge(template, old, values, out));
  }

  @Test
  public void renamedParameterTakesTheOldCommentStateAndConfigTimeValue() throws Exception {
    String template = write("new.properties", "server.host=<hostname>", "server.mode=fast");
    String old = write("old.properties", "#host=mail.example.com", "mode=slow");
    String values = write("values.properties", "unused=1");
    String renames = write("renames.properties", "server.host=host", "server.mode=mode");
    String out = tmp.getRoot() + "/out.properties";

    // server.host takes the old host's value and its comment mark, while server.mode stays fast:
    // its template value is no placeholder, so the old mode=slow does not replace it.
    assertEquals(Arrays.asList("#server.host=mail.example.com", "server.mode=fast"),
        merge(template, old, values, renames, out));
  }

  @Test
  public void renameOfANameMissingFromTheOldConfigAddsTheParameterAsNew() throws Exception {
    String template = write("new.properties", "server.host=<hostname>", "port=80");
    String old = write("old.properties", "port=81");
    String values = write("values.properties", "server.host=mail.example.com");
    String renames = write("renames.properties", "server.host=host");

    // The old file has no host, so the renamed server.host is treated as new and gets the user
    // value; mergeNewconfig returns the merged parameters, shown here through the list's toString.
    assertEquals("[server.host=mail.example.com, port=81]",
        new ConfigMerge(template, old, values, renames).mergeNewconfig().toString());
  }

  @Test
  public void indentedLinesAreSplitAtTheirOwnEqualsSign() throws Exception {
    String template = write("new.properties", "  host=<hostname>", "    #max size=5", "  #debug=false");
    String old = write("old.properties", "  host=mail.example.com");
    String out = tmp.getRoot() + "/out.properties";

    // Leading spaces are dropped from the host and #debug lines, but the line whose name contains
    // a space comes through verbatim.
    assertEquals(Arrays.asList("host=mail.example.com", "    #max size=5", "#debug=false"),
        merge(template, old, out));
  }
}
