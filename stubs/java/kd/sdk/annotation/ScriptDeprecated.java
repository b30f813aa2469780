// Stand-in for the platform SDK's marker annotation ScriptDeprecated: marks API, no behaviour.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
