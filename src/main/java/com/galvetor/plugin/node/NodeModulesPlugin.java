/*
 * Registers a "nodeModules" extension on a Gradle project or settings object; its resolve method
 * walks up from a starting directory looking for node_modules/<package> and returns the package's
 * canonical file. Declaring Plugin<Object> lets one class apply to both target kinds, and any
 * other target is left unchanged. Lookup recurses through parent directories and throws a
 * GradleException once no parent remains.
 */
package com.galvetor.plugin.node;

import java.io.File;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.jetbrains.annotations.NotNull;

public class NodeModulesPlugin implements Plugin<Object> {
  @Override
  public void apply(@NotNull Object target) {

    Logger logger = Logging.getLogger(NodeModulesPlugin.class);

    if (target instanceof Project) {
      Project project = (Project) target;
      logger.info("ResolveNodeModulePlugin: applying plugin to {} project", project.getName());

      project.getExtensions().add("nodeModules", new NodeModulesExtension());

      logger.info(
          "ResolveNodeModulePlugin: added 'nodeModules' to {} project.ext", project.getName());
    } else if (target instanceof Settings) {
      Settings settings = (Settings) target;
      logger.info("ResolveNodeModulePlugin: applying plugin to settings");

      settings.getExtensions().add("nodeModules", new NodeModulesExtension());

      logger.info("ResolveNodeModulePlugin: added 'nodeModules' to settings.ext");
    }
  }

  public static class NodeModulesExtension {
    public File resolve(String packageName, File from) {
      // For example, resolve("react", /a/b) checks /a/b/node_modules/react, then
      // /a/node_modules/react, then /node_modules/react.
      File nodeModule = new File(from, "node_modules/" + packageName);
      if (nodeModule.exists()) {
        try {
          // The canonical form resolves symlinks and ".." segments, so a linked package yields its
          // real location.
          return nodeModule.getCanonicalFile();
        } catch (Exception e) {
          throw new GradleException(
              "ResolveNodeModulePlugin: error resolving canonical path for package '"
                  + packageName
                  + "': "
                  + e.getMessage(),
              e);
        }
      } else {
        File parent = from.getParentFile();
        // A null parent means the top of the path was reached; the path comparison also stops
        // recursion if the parent equals the current directory.
        if (parent != null && !from.getAbsolutePath().equals(parent.getAbsolutePath())) {
          return resolve(packageName, parent);
        } else {
          throw new GradleException(
              "ResolveNodeModulePlugin: failed to find the package '"
                  + packageName
                  + "'. Ensure you have installed node_modules.");
        }
      }
    }
  }
}
