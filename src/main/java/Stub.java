/**
 * Marks the package-private constructors that the timer tasks are built with.
 */
final class Stub {
}
