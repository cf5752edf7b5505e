/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: only a type kept by ResourceManager (no member is used).
 */
package yoyozo.process;

public class ProcessMain {
}
