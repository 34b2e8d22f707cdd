package com.pelviza.config.io;

/**
 * One file named in a do_command/file_system request: its parent path and its name.
 */
public interface DeviceFile {

    String getParentPath();

    String getName();
}
