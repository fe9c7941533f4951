package nl.dorvolio.zorgttp.pvm.core;

/**
 * The application's configuration as checked before a run; it holds no settings of its own yet.
 */
public class PvmConfig {
}
