/*
 * Supplies a fixed Jackson Version for the Joda datatype module, parsed once at class load from a
 * version string, group id and artifact id.
 */
package com.fasterxml.jackson.datatype.joda;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
  public final static Version VERSION = VersionUtil.parseVersion("2.22.2", "com.fasterxml.jackson.datatype",
      "jackson-datatype-joda");

  @Override
  public Version version() {
    // Returns the shared static constant, so every call yields the same instance.
    return VERSION;
  }
}
