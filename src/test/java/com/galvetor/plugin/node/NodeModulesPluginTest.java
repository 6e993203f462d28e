/*
 * Tests the node-modules plugin. Applying it to a project or to settings adds a nodeModules
 * extension whose resolve climbs from a start directory to the nearest node_modules/<pkg>, follows
 * symlinks, and fails with the package named when nothing is found. Applying it to the Gradle
 * object adds no extension. Each test builds a project in a temporary folder and applies the
 * plugin by its ID.
 */
package com.galvetor.plugin.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvetor.plugin.node.NodeModulesPlugin.NodeModulesExtension;
import java.io.File;
import java.nio.file.Files;

import org.gradle.api.GradleException;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.initialization.SettingsLocation;
import org.gradle.initialization.SettingsProcessor;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeModulesPluginTest {
  private static final String ID = "com.galvetor.node-modules";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ProjectInternal project() throws Exception {
    return (ProjectInternal) ProjectBuilder.builder().withProjectDir(tmp.newFolder("p")).build();
  }

  private static File resolve(ExtensionAware target, String pkg, File from) {
    return ((NodeModulesExtension) target.getExtensions().getByName("nodeModules"))
        .resolve(pkg, from);
  }

  /**
   * Creates the directory and any parents under the temp root. It returns the canonical path, so
   * comparisons with resolve results are not thrown off by links in the temp path.
   */
  private File dir(String path) throws Exception {
    return Files.createDirectories(tmp.getRoot().toPath().resolve(path)).toFile()
        .getCanonicalFile();
  }

  @Test
  public void projectResolvesNearestThenUpwardAndFollowsLinks() throws Exception {
    ProjectInternal project = project();
    project.getPluginManager().apply(ID);
    File real = dir("real");
    // Makes a/node_modules/linked a symlink to real. The resolve result must be the link's target,
    // not the link itself.
    Files.createSymbolicLink(dir("a/node_modules").toPath().resolve("linked"), real.toPath());
    File from = dir("a/b/c");

    // Java evaluates arguments left to right, so the expected directory exists before resolve
    // runs. From a/b/c, a/b/node_modules wins over the root one, while far exists only at the
    // root, forcing the climb.
    assertEquals(dir("a/b/node_modules/near"), resolve(project, "near", from));
    assertEquals(dir("node_modules/far"), resolve(project, "far", from));
    assertEquals(real, resolve(project, "linked", from));
  }

  @Test
  public void settingsResolvesPackage() throws Exception {
    ProjectInternal project = project();
    GradleInternal gradle = project.getGradle();
    File dir = tmp.getRoot();
    // Builds a real Settings object for a settings.gradle under the temp root.
    Settings settings = project.getServices().get(SettingsProcessor.class)
        .process(gradle, new SettingsLocation(dir, new File(dir, "settings.gradle")),
            gradle.getClassLoaderScope(), gradle.getStartParameter())
        .getSettings();
    settings.getPluginManager().apply(ID);

    assertEquals(dir("node_modules/pkg"), resolve(settings, "pkg", dir));
  }

  @Test
  public void missingPackageFailsNamingIt() throws Exception {
    ProjectInternal project = project();
    project.getPluginManager().apply(ID);
    GradleException e = assertThrows(GradleException.class,
        () -> resolve(project, "no-such-package-anywhere", tmp.getRoot()));

    assertTrue(e.getMessage().contains("'no-such-package-anywhere'"));
  }

  @Test
  public void otherTargetIsIgnored() throws Exception {
    GradleInternal gradle = project().getGradle();
    // Gradle is extension-aware too, yet no extension may appear.
    gradle.getPluginManager().apply(ID);

    assertNull(gradle.getExtensions().findByName("nodeModules"));
  }
}
