/*
 * Contract that HiltWallPagerImmersiveFragment casts its generated component to for injection.
 */
package uk.co.valroro.domain.wall.immersive;

public interface WallPagerImmersiveInjector {
  void inject(WallPagerImmersiveFragment.EntryPoint entrypoint);
}
