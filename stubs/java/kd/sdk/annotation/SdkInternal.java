// Stand-in for the platform SDK's marker annotation SdkInternal: marks API, no behaviour.
package kd.sdk.annotation;

public @interface SdkInternal {
}
