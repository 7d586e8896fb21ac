// Global script of the Tonic expression scope: ExpressionExecutorFactoryRhino evaluates it once into
// the shared global scope, after the standard objects and wrappers are defined. Nothing is added here.
