package com.pelviza.config.core;

/**
 * Transform of a file_system get_file request. Nothing in the module asks for a change, so the
 * request is sent as it is and the reply is left as it is (the defaults of DeviceFsXform).
 */
public class DeviceFsXformGetFile implements DeviceFsXform {
}
