// STAND-IN for the installer runtime's exception (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
