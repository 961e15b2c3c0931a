/*
 * Loads entity records from the bundled /entities.bin resource into a static array. It looks them
 * up by category and kind, optionally by level, or by id. loadEntities must run before any finder.
 * The finders scan the first entityCount entries in file order and return the first match, or
 * null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class EntityTable {
   public static int flag;
   private static Entity[] entities;
   public static int entityCount;

   /**
    * Record layout after a 2-byte header and a short count: 8 skipped bytes, a short id, three
    * bytes (category, kind, level), then three ints (rate, cost, limit). On an IOException it
    * reports code 18 and returns false.
    */
   public static final boolean loadEntities() {
      entityCount = 0;

      try {
         InputStream stream = App.openResource("/entities.bin");
         BinaryReader.skip(stream, 2);
         entityCount = BinaryReader.readShort();
         // Every entry is created before any field is read, so the array has no null slots up to
         // entityCount.
         entities = new Entity[entityCount];

         for (int i = 0; i < entityCount; i++) {
            entities[i] = new Entity();
         }

         for (int i = 0; i < entityCount; i++) {
            Entity entity = entities[i];
            BinaryReader.skip(stream, 8);
            entity.id = BinaryReader.readShort();
            entity.category = BinaryReader.readByte();
            entity.kind = BinaryReader.readByte();
            entity.level = BinaryReader.readByte();
            entity.rate = BinaryReader.readInt();
            entity.cost = BinaryReader.readInt();
            entity.limit = BinaryReader.readInt();
         }

         stream.close();
         return true;
      } catch (IOException e) {
         App.fail(e, 18);
         return false;
      }
   }

   public static final Entity findEntity(int category, int kind) {
      return findEntityFiltered(category, kind, -1);
   }

   /**
    * level -1 matches any level.
    */
   public static final Entity findEntityFiltered(int category, int kind, int level) {
      // When several entries share a category and kind, the earliest one in the file is returned.
      for (int i = 0; i < entityCount; i++) {
         if (entities[i].category == category && entities[i].kind == kind) {
            if (level == -1 || entities[i].level == level) {
               return entities[i];
            }
         }
      }

      return null;
   }

   /**
    * The ids are not indexed, so each lookup scans the table linearly.
    */
   public static final Entity findEntityById(int id) {
      for (int i = 0; i < entityCount; i++) {
         if (entities[i].id == id) {
            return entities[i];
         }
      }

      return null;
   }
}
