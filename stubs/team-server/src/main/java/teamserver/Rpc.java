// Team server stand-in: one remote call handler.
package teamserver;

public interface Rpc {
    Object call(Call call) throws Exception;
}
