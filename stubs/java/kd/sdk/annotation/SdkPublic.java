// Stand-in for the platform SDK's marker annotation SdkPublic: marks API, no behaviour.
package kd.sdk.annotation;

public @interface SdkPublic {
}
