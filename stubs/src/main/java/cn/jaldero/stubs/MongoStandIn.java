package cn.jaldero.stubs;

import java.time.Instant;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server (no real one can be had here): mongo-java-server's memory backend on
 * 127.0.0.1, port 27017 unless the first argument says another. As a MongoDB with profiling on does,
 * each handled command is written to its database's system.profile: ts, ns, op, millis, command.
 */
public class MongoStandIn extends MemoryBackend {

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        long start = System.currentTimeMillis();
        Document result = super.handleCommand(channel, databaseName, command, query);
        Document profile = new Document("_id", new ObjectId());
        profile.put("ts", Instant.now());
        Object collection = query.get(command);
        profile.put("ns", databaseName + "." + (collection instanceof String ? collection : "$cmd"));
        profile.put("op", command);
        profile.put("millis", (int) (System.currentTimeMillis() - start));
        profile.put("command", query);
        addProfile(resolveDatabase(databaseName), profile);
        return result;
    }

    private static synchronized void addProfile(MongoDatabase database, Document profile) {
        MongoCollection<?> collection = database.resolveCollection("system.profile", false);
        if (collection == null) {
            collection = database.createCollectionOrThrowIfExists("system.profile");
        }
        collection.addDocument(profile);
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
