// Stand-in for the DiscordSRV plugin and its bundled JDA (see README.md): only what Minemories' bridge looks up.
package github.scarsz.discordsrv.dependencies.jda.api.requests;

public interface RestAction<T> {
    /** Sends the request and waits for its answer. */
    T complete();
}
