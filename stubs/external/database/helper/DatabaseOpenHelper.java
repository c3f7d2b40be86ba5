// The database helper's base, handed on to the served SQLiteAssetHelper, which copies the database
// from assets/databases/<name> on first use.
package external.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DatabaseOpenHelper extends SQLiteAssetHelper {

  public DatabaseOpenHelper(Context context, String name, CursorFactory factory, int version) {
    super(context, name, factory, version);
  }
}
