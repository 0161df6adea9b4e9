// Team server stand-in: the server's state, kept in memory as the seed's JSON tree.
package teamserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServerState {
    public final JsonObject data;

    ServerState(Path seed) throws IOException {
        this.data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
    }
}
