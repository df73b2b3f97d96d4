/*
 * Deferred task that, when run, passes a value derived from the builder's activity, plus the
 * captured client, to a builder method, unless the activity is finishing or its fragment manager
 * check returns true.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.zzw;

class GoogleApiClient$Builder$1
  implements Runnable
{
  final GoogleApiClient$Builder zzagw;
  final GoogleApiClient zzabL;
  
  /**
   * Stores both references so that run can reach this builder and client whenever it executes.
   */
  GoogleApiClient$Builder$1(GoogleApiClient$Builder builder, GoogleApiClient client)
  {
    this.zzagw = builder;
    this.zzabL = client;
  }
  
  @Override
  public void run()
  {
    // Only proceed while the activity and its fragment manager are still usable.
    if ((!this.zzagw.zzago.isFinishing()) && (!this.zzagw.zzago.getSupportFragmentManager().f())) {
      GoogleApiClient$Builder.access$200(this.zzagw, zzw.zzb(this.zzagw.zzago), this.zzabL);
    }
  }
}
