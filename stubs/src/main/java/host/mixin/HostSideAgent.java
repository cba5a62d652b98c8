// Stand-in host part: tells Mixin which side (client or dedicated server) the run is, as a loader
// does, so that a mixin config's "client" and "server" lists are chosen as in the game.
package host.mixin;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

/** The host's one platform agent: it only names the side. */
public final class HostSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return HostMixinService.sideName();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }
}
