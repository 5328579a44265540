// Plain stand-in for the ads SDK maker's keep annotation (served only inside an AAR).
package com.google.android.gms.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE})
public @interface KeepForSdkWithMembers {
}
