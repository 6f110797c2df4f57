/*
 * Static helpers that read and update one SQLite file, calterel.db in the app's databases folder.
 * The tables cover places, seas, surf spots, ski areas, roads, road segments, toll booths,
 * regions, provinces, nations, continents and a favourites table. Each query method opens the file
 * with openOrCreateDatabase, runs one raw query and resolves the column indexes. It then walks the
 * cursor from moveToFirst, building a fresh HashMap per row, and closes the database and the
 * cursor. Rows are keyed by short names such as id, citta, nome, type and restype; restype is the
 * drawable id at the row's numeric type code in symbolType, from 0 for a plain locality to 8 for a
 * region with no icon. No connection is shared between calls, and an SQLException shows the db_err
 * toast while the method returns what it has built so far.
 */
package com.calterel.android.calterel.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.calterel.android.calterel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and build their path from the same two fields, so changing DB_PATH or
 * DB_NAME moves every query and update at once.
 */
public final class Utils 
{
	
	/**
	 * Built from the platform data directory plus the package's databases folder; the trailing
	 * slash is needed because DB_NAME is appended by plain string concatenation.
	 */
	private static String DB_PATH = Environment.getDataDirectory()+"/data/com.calterel.android.calterel/databases/";

	/**
	 * Joined to DB_PATH in every method; openOrCreateDatabase creates an empty file here if none
	 * exists, and queries on its missing tables then raise SQLiteException, a subclass of
	 * SQLException, which the callers turn into the db_err toast.
	 */
	private static String DB_NAME = "calterel.db";

	// Icone da usare per i vari risultati
	private static int symbolType[] = {R.drawable.citta,          // Localita
										R.drawable.ombrellone,    // Uv
										R.drawable.mare,          // Mare
										R.drawable.surfer,		  // Surf
										R.drawable.snow,          // Neve
										R.drawable.autostrada,    // Strade
										R.drawable.autostrada,    // Tratti stradali
										R.drawable.casello,       // Caselli
										0};                       // Regioni con mare/surf, nessuna icona


	/**
	 * Looks up the numeric _id of the locality whose nome equals the given text exactly, taking
	 * the first row if several share the name. Apostrophes are doubled before the name is spliced
	 * into the quoted SQL literal, so Sant'Angelo becomes Sant''Angelo and the string stays
	 * balanced.
	 */
	public static int getLocId(String localita, Context ctx)
	{
		SQLiteDatabase db_inf;
		// 0 is also the not-found result, so callers cannot tell a missing name from a database
		// error by the return value.
		int idlocalita = 0;


		String dbpath = DB_PATH+DB_NAME;
		try
		{
			db_inf = SQLiteDatabase.openOrCreateDatabase(dbpath, null);

			// Eseguo la ricerca
			localita = localita.replaceAll("\\'", "\\'\\'");
			String query = "SELECT _id FROM " + "localita" + " WHERE nome = '"
					+localita+"'; ";

			Cursor c = db_inf.rawQuery(query, null);

			int Columnid = 0;
			// Resolved once before reading rows; getColumnIndex gives -1 for a column the result
			// does not have.
			Columnid = c.getColumnIndex("_id");

			if (c != null) // c is not null
			{
				// The result set has some rows
				if (c.getCount()>0)
				{
					if (c.moveToFirst())
					{
						idlocalita = c.getInt(Columnid);
					}
				}
				else
				{
					// A missing name is only logged; the toast is reserved for SQLException below.
					Log.d("calteRel", ctx.getResources().getText(R.string.location_notfound)+": "+localita);
				}
			}


			db_inf.close();
			c.close();
		}
		catch (SQLException ex)
		{
			// idlocalita keeps its initial 0 on this path.
			Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
		}

		return idlocalita;


	}

	// preferiti
	public static List<Map<String, String>> getFavourites(Context ctx, boolean home)
	{
		// Returns every row of preferiti sorted by name, or only the rows with predefined=1 when
		// home is true. Province and nation names come through LEFT JOINs, so a favourite with no
		// matching pid or nid still appears, with null names.
		SQLiteDatabase db_inf;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int ids = 0;

		String dbpath = DB_PATH+DB_NAME;
		try
		{
			db_inf = SQLiteDatabase.openOrCreateDatabase(dbpath, null);

			// Eseguo la ricerca
			
			String query;
			// Both branches use the same column aliases, so the index lookups below work for
			// either query.
			if (home) {
			query = "SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, "+
					"n.nome nazione, z.predefined predefined " +
			        "FROM preferiti z LEFT JOIN province p ON z.pid=p.pid "+
					"LEFT JOIN nazioni n ON n._id=z.nid "+
			        "WHERE predefined=1 "+
					"ORDER by z.nome";
			} else 
		    query = "SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, "+
			        "n.nome nazione, z.predefined predefined " +
			        "FROM preferiti z LEFT JOIN province p ON z.pid=p.pid "+
					"LEFT JOIN nazioni n ON n._id=z.nid "+
			        "ORDER by z.nome";

			
			Cursor c = db_inf.rawQuery(query, null);

			int Columnid_zid = c.getColumnIndex("_id");
			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_type = c.getColumnIndex("type");
			int Columnid_predefined = c.getColumnIndex("predefined");
			int Columnid_provincia = c.getColumnIndex("provincia");
			int Columnid_nazione = c.getColumnIndex("nazione");
                        
                        
			if (c != null) // c is not null
			{
				// The result set has some rows
				if (c.getCount()>0)
				{
					if (c.moveToFirst())
					{
						do {
							ids++;
							item = new HashMap<String, String>();
							int preferred;
							// The 0/1 flag is replaced by a drawable id: the star for the default
							// favourite, an empty pixel otherwise. The value stored under
							// predefined is therefore a resource id, not the flag.
							if (c.getInt(Columnid_predefined) == 1)
								preferred = R.drawable.preferiti;
								else
								preferred = R.drawable.emptypixel;
							// The saved type code indexes symbolType; for example a favourite
							// stored with type 2 gets the Mare drawable, and the raw code is also
							// kept under type.
							item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
							item.put("type",c.getString(Columnid_type));
							item.put("id",c.getString(Columnid_id));
							item.put("zid",c.getString(Columnid_zid));
							item.put("citta",c.getString(Columnid_citta));
							item.put("predefined",String.valueOf(preferred));
                            String provnaz;
                            // A foreign place has no province row, so the LEFT JOIN yields null
                            // and the nation name is put under the provincia key instead.
                            if (c.getString(Columnid_provincia)==null) provnaz=c.getString(Columnid_nazione);
                            else provnaz=c.getString(Columnid_provincia);
							item.put("provincia",provnaz);

							result.add(item);
						} while (c.moveToNext());
					}
				}
				else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.favourites_notfound));
			}
			db_inf.close();
			c.close();
		}
		catch (SQLException ex)
		{
			Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
		}
		return result;


	}


	// inserimento a preferiti
	public static boolean putFavourites (int intid, Context ctx, boolean predef, int modo)
	{
		// Either marks an existing favourite as the default (predef true) or adds the item
		// identified by intid and modo to preferiti if it is not there yet. modo picks the source
		// table: 0 and 1 read localita with its pid and nid, 2 mari, 3 surf_spot, 4 neve matched
		// on lid, 5 strade, 7 caselli. Any other value leaves cr null, so nothing is read or
		// written.
		SQLiteDatabase db_inf;
		String pid = "";
		String nid = "";
		String nome = "";
		// Stays 0 unless a localita mode resolves it; the Columnid_pid > 0 test below uses this to
		// decide whether pid and nid are copied.
		int Columnid_pid = 0;
		int Columnid_nid = 0;
		int Columnid_nome = 0;
                Cursor c,cr = null;
		
		
		// modo definisce il tipo di risultato da cercare (0-> localita d'italia, 1-> cerca uv)

		String localita_db = DB_PATH+DB_NAME;
		try
		{
			db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);
			switch (modo)
				{
				      case 0:
				      case 1:   						                		   				 
										cr = db_inf.rawQuery("SELECT * from localita WHERE localita._id="+intid, null);
										Columnid_pid = cr.getColumnIndex("pid");
										Columnid_nid = cr.getColumnIndex("nid");
										Columnid_nome = cr.getColumnIndex("nome");
										break;				
						  case 2:
									cr = db_inf.rawQuery("SELECT * from mari WHERE mari._id="+intid, null);
									Columnid_nome = cr.getColumnIndex("nome");
									break;					
						  case 3:
									cr = db_inf.rawQuery("SELECT * from surf_spot WHERE surf_spot._id="+intid, null);
									Columnid_nome = cr.getColumnIndex("nome");
									break;
	                      case 7:
								   cr  = db_inf.rawQuery("SELECT * from caselli WHERE caselli._id="+intid, null);  
									Columnid_nome = cr.getColumnIndex("nome");
									break;
	                      case 4:
								   // Ski areas are keyed by lid here, matching the id that
								   // getAllCities and getSnow return for neve rows.
								   cr  = db_inf.rawQuery("SELECT * from neve WHERE neve.lid="+intid, null);  
									Columnid_nome = cr.getColumnIndex("nome");
									break;
	                      case 5:
							cr  = db_inf.rawQuery("SELECT * from strade WHERE strade._id="+intid, null);  
							Columnid_nome = cr.getColumnIndex("nome");
                            break;
			          default:				           
				  	}

			if (cr != null && cr.getCount()>0)
			{
				if(cr.moveToFirst())
				{
					// Only the localita modes set this index, so favourites from seas, surf spots,
					// ski areas, roads and toll booths are stored with empty pid and nid.
					if(Columnid_pid > 0)
					{
						pid = cr.getString(Columnid_pid);
						nid = cr.getString(Columnid_nid);
					}
					else{
						pid = "";
						nid = "";
					}
					// The name comes from the source table, not from the caller, and its
					// apostrophes are doubled because it is concatenated into the INSERT below.
					nome = cr.getString(Columnid_nome).replaceAll("\\'", "\\'\\'");

					if (predef)
						{
							Log.d("calteRelPref", "Preferito tipo "+modo);
							 // A whole highway (modo 5) is refused as a default with a toast, and
							 // the table is left unchanged.
							 if (modo!=5)
							{
								// Clearing every row first and then setting the rows matching id
								// and type leaves no earlier default in place.
								db_inf.execSQL("UPDATE preferiti set predefined=0");
								db_inf.execSQL("UPDATE preferiti set predefined=1 where id = '"+intid+"' and type = '"+modo+"'");
							}
							else
							{
								Toast.makeText(ctx, "I tratti autostradali non possono essere inseriti come predefiniti.", Toast.LENGTH_LONG).show();	
							}
						
						}
					else
						{
							// Se il preferito non c'è, lo aggiungo alla tabella preferiti
							c = db_inf.rawQuery("SELECT * from preferiti WHERE id="+intid+" and type = "+modo, null);
			
							// A count below 1 means this id and type pair is not saved yet, so
							// repeated calls for the same item add no second row.
							if(c.getCount()<1)
							{
								// The first favourite added while no default exists becomes the
								// default: if some row already has predefined=1 the new row gets
								// 0, otherwise 1. Adding to an empty table therefore inserts with
								// 1, and a second add inserts with 0.
								c = db_inf.rawQuery("SELECT * from preferiti WHERE predefined=1", null);
								if(c.getCount()>0)
								db_inf.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined)"+
											   " VALUES "+
											   "('"+intid+"',"+
										       "'"+pid+"',"+
										       "'"+nid+"',"+
										       "'"+nome+"',"+
										       "'"+modo+"',"+
										       "0)");
								else
									db_inf.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined)"+
														   " VALUES "+
														   "('"+intid+"',"+
													       "'"+pid+"',"+
													       "'"+nid+"',"+
													       "'"+nome+"',"+
													       "'"+modo+"',"+
													       "1)");
							}
						}
				}						
			}
					
					db_inf.close();
		}
		catch (SQLException ex)
		{
			Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
		}
		// Callers get true on every path, including after an SQLException, so the result carries
		// no success information.
		return true;
	}

	
	// Rimuove preferito
	public static boolean delFavourites (String sid, Context ctx)
		{
			// Deletes the favourite whose primary key _id equals sid; sid is bound as an argument
			// and needs no escaping, and a sid with no matching row deletes nothing. Removing the
			// default leaves no row with predefined=1 until putFavourites sets one or inserts into
			// a table that lacks one.
			SQLiteDatabase db_inf;
			
			String localita_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);
		
					db_inf.execSQL("DELETE FROM preferiti WHERE _id = ?", new Object[]{sid});
					db_inf.close();
				}
				catch (SQLException ex)
				{
					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				}
				return true;
		}

	// Lista delle citta per una provincia
	public static List<Map<String, String>> getCities(Context ctx, String pid)
	{ 
		// Lists the localities of one province, joined to province to carry its name and ordered
		// by locality name. Every row gets type 0 and symbolType[0], the Localita icon, whatever
		// the locality's own flags.
		SQLiteDatabase db_inf;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int iCitta = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

				// Eseguo la ricerca
				String query = "SELECT localita._id as id, localita.nome as citta, " +
						"province.nome as provincia " +
						"FROM localita, province where localita.pid=province.pid and " +
						"localita.pid=? ORDER by localita.nome";
				// pid is bound as a query argument, so a province id containing quotes needs no
				// escaping.
				Cursor c = db_inf.rawQuery(query, new String[]{pid});

				int Columnid_id = c.getColumnIndex("id");
				int Columnid_citta = c.getColumnIndex("citta");
				int Columnid_provincia = c.getColumnIndex("provincia");
                                
                                

				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iCitta++;
								item = new HashMap<String, String>();


								item.put("id",c.getString(Columnid_id));
								item.put("citta",c.getString(Columnid_citta));
								item.put("provincia",c.getString(Columnid_provincia)); 
								item.put("restype",String.valueOf(symbolType[0]));
								item.put("type","0");
								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
				}
				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			{
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			}
		return result;

	}



	// Lista delle citta
	public static List<Map<String, String>> getAllCities(Context ctx, String localita)
	{ 
		// Runs a prefix search across six sources combined with UNION, each tagged with a type
		// code. 0 is places outside region SEA, 1 places with mare=1, 2 seas, 3 surf spots, 4 ski
		// areas by lid and 5 roads. A seaside town outside SEA appears twice, as 0 and as 1,
		// because UNION merges only identical rows. Rows from mari, surf_spot, neve and strade
		// carry an empty provincia, and the result is ordered by citta, the name the first SELECT
		// gives that column.
		SQLiteDatabase db_inf;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int iCitta = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);
				
				// Apostrophes are doubled because the text is spliced into six LIKE patterns;
				// typing Sant' builds 'Sant''%', which matches names starting with Sant'. A % or _
				// typed by the user acts as a LIKE wildcard.
				localita = localita.replaceAll("\\'", "\\'\\'");
				// Eseguo la ricerca
				String query = "SELECT z._id id, z.nome citta, p.nome provincia, '0' type FROM localita z "+
								"LEFT JOIN province p ON z.pid=p.pid "+
								"where z.nome like '"+localita+"%' "+
								"AND (z.rid is null OR z.rid <> 'SEA') "+
								"UNION SELECT z._id id, z.nome citta, p.nome provincia, '1' type FROM localita z "+
								"LEFT JOIN province p ON z.pid=p.pid "+
								"where z.nome like '"+localita+"%' "+
								"AND mare=1 "+
								"UNION SELECT _id, nome, \"\", '2' from mari "+
								"where nome like '"+localita+"%' "+
								"UNION SELECT _id,nome, \"\", '3' from surf_spot "+
								"where nome like '"+localita+"%' "+
								"UNION SELECT lid, nome, \"\", '4' from neve "+
								"where nome like '"+localita+"%' "+
								"UNION SELECT _id, nome, \"\", '5' from strade "+
								"where nome like '"+localita+"%' "+
								"order by citta";
				Cursor c = db_inf.rawQuery(query, null);

				int Columnid_id = c.getColumnIndex("id");
				int Columnid_citta = c.getColumnIndex("citta");
				int Columnid_provincia = c.getColumnIndex("provincia");
				int Columnid_type = c.getColumnIndex("type");


				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iCitta++;
								item = new HashMap<String, String>();

								item.put("id",c.getString(Columnid_id));
								item.put("citta",c.getString(Columnid_citta));
								item.put("provincia",c.getString(Columnid_provincia)); 
								// The type column comes back as text '0' to '5'; getInt converts
								// it to an index into symbolType, so '3' selects the Surf
								// drawable.
								item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
								item.put("type",String.valueOf(c.getInt(Columnid_type)));

								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
				}

				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			{
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			}
		return result;

	}



	// Lista delle regioni
	public static List<Map<String, String>> getRegions(Context ctx, int modo)
	{ 
		// Builds the region list for one browsing mode. modo 0 lists all regions with type 0, and
		// modo 4 lists Italian regions that contain at least one ski area, with type 4. Only modes
		// 0, 1 and 4 issue a query.
		SQLiteDatabase db_inf;
        Cursor c =null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int iRegion = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);
				
				switch (modo)
				{
				      case 0:
										// lid is selected as null so that every mode yields the
										// same four columns read below.
										c = db_inf.rawQuery("SELECT null as lid, rid, nome, 0 as type FROM regioni "+ 
															"ORDER by nome", null);
									break;
						
                      case 4:
					    				c = db_inf.rawQuery("SELECT null as lid, l.rid as rid, r.nome as nome, 4 as type "+
					    									"FROM neve AS s, localita AS l, regioni as r "+
					    									"WHERE s.lid = l._id AND l.nid = 'IT' AND l.rid = r.rid "+
					    									" GROUP BY rid ORDER BY nome", null);
					    						  break;
					    						
                      case 1:
                    		                // Merges Italian regions that have seaside places or
                    		                // surf spots with the seas attached to places in
                    		                // region SEA. The SELECTs share column names so UNION
                    		                // can join them. Region rows have a null lid and type
                    		                // 8; sea rows carry the mari _id in lid, the constant
                    		                // rid zzz and type 2, so a caller can tell a sea from
                    		                // a region by type. ORDER BY nome sorts the merged
                    		                // result as a whole.
                    		                c = db_inf.rawQuery("SELECT null as lid, l.rid as rid, r.nome as nome, 8 as type FROM localita as l, regioni as r "+
                    		                		            "WHERE mare = 1 AND l.nid = 'IT' AND l.rid = r.rid GROUP BY rid "+
                    							                "UNION "+
                    							                "SELECT m._id as lid, 'zzz' as rid, m.nome as nome, 2 as type FROM localita as l, mari as m, regioni as r "+
                    							                "WHERE m.lid = l._id AND l.nid = 'IT' AND l.rid = 'SEA' "+
                    							                "UNION "+
                    							                "SELECT null as lid, l.rid as rid, r.nome as nome, 8 as type "+
                    							                "FROM localita as l, surf_spot as s, regioni as r "+
                    							                "WHERE l._id = s.lid AND l.nid = 'IT' AND r.rid = l.rid "+
                    							                "GROUP BY rid ORDER BY nome", null);
			    							              	  break;
					          
				  	}

			
				int Columnid_lid = c.getColumnIndex("lid");
				int Columnid_rid = c.getColumnIndex("rid");
				int Columnid_nome = c.getColumnIndex("nome");
				int Columnid_type = c.getColumnIndex("type");


				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iRegion++;
								item = new HashMap<String, String>();
								
								item.put("lid",c.getString(Columnid_lid));
								item.put("rid",c.getString(Columnid_rid));
								item.put("nome",c.getString(Columnid_nome));
								item.put("type",c.getString(Columnid_type));
								// type indexes symbolType, so region rows of type 8 get resource
								// id 0, meaning no icon, and sea rows of type 2 get the Mare
								// drawable.
								item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));

								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.region_notfound));
				}

				
				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }
		
		
		return result;

	}

	// Lista delle provincie
	public static List<Map<String, String>> getProvince(Context ctx, String rid, int modo)
	{ 
		// Lists the provinces of region rid for a mode. 1 or 8 gives provinces holding at least
		// one place with mare=1, 0 gives all provinces of the region, and 4 gives provinces
		// containing a ski area. GROUP BY collapses the many places of a province into one row.
		SQLiteDatabase db_inf;
                Cursor c =null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int iCounter = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);
				
				switch (modo)
				{
				     case 8:
				     case 1:
					                 c =  db_inf.rawQuery("SELECT p.pid as pid, p.nome as nome, 1 as type from province as p, "+
					    		                          "localita as l where l.mare=1 and p.pid=l.pid and p.rid=? "+ 
					    				                  "group by p.nome order by p.nome",                			                
				    		                              new String[]{rid});
				    		                              break;
						
                      case 0:
										c = db_inf.rawQuery("SELECT pid, rid, nome, 0 as type FROM province "+
															"WHERE rid=? ORDER by nome", new String[]{rid});
									break;
									
                      case 4:
				    				c = db_inf.rawQuery("SELECT l.pid as pid, p.nome as nome, 4 as type "+
				    						            "FROM neve AS s, localita AS l, province as p "+
				    						            "WHERE s.lid = l._id AND l.rid = ? AND l.pid = p.pid "+
				    						            "GROUP BY pid ORDER BY nome", new String[]{rid});
				    						     break;
			          
				  	}

			
				int Columnid_pid = c.getColumnIndex("pid");
				int Columnid_nome = c.getColumnIndex("nome");
				int Columnid_type = c.getColumnIndex("type");                                


				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iCounter++;
								item = new HashMap<String, String>();
								
								item.put("pid",c.getString(Columnid_pid)); 
								item.put("nome",c.getString(Columnid_nome));
								// Unlike the other list builders, this puts the symbolType
								// drawable id under type and does not keep the raw code; modes 1
								// and 8 both produce code 1 and so the Uv drawable.
								item.put("type",String.valueOf(symbolType[c.getInt(Columnid_type)]));

								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.province_notfound));
				}

				
				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }
		
		
		return result;

		
	
	}

	// Lista dei continenti
	public static List<Map<String, String>> getContinents(Context ctx)
	{ 
		// Reads every continent ordered by name; the continent _id is stored under the key nid,
		// not id.
		SQLiteDatabase db_inf;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

		int iContinent = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

				// Eseguo la ricerca
				String query = "SELECT * FROM continenti ORDER by nome";

				Cursor c = db_inf.rawQuery(query, null);

				int Columnid_id = c.getColumnIndex("_id");
				int Columnid_nome = c.getColumnIndex("nome");

				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iContinent++;
								item = new HashMap<String, String>();

								item.put("nid",c.getString(Columnid_id));
								item.put("nome",c.getString(Columnid_nome));

								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.continent_notfound));
				}

				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }

		return result;

	}


	// Lista delle nazioni
	public static List<Map<String, String>> getNations(Context ctx, String zid, int modo)
	{ 
		// Lists nations for a mode. 0 gives those whose zid equals the given continent, 1 gives
		// nations with seaside places, seas or surf spots, and 4 gives nations with ski areas;
		// modes 1 and 4 do not filter on zid. Each row also carries resflag, a drawable id looked
		// up from the nation id.
		SQLiteDatabase db_inf;
                Cursor c = null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();

        int iNation = 0;

		String localita_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

				switch (modo)
				{
				      case 0:
								c = db_inf.rawQuery("SELECT * FROM nazioni "+
													"WHERE zid=? ORDER by nome", new String[]{zid});
								break;

                      // The later SELECTs name the id column nid, but a UNION takes its column
                      // names from the first SELECT, so the cursor still exposes _id for the
                      // lookup below.
                      case 1:	c = db_inf.rawQuery("SELECT l.nid as _id, n.nome as nome FROM localita as l, nazioni as n "+
                			                	        "WHERE mare = 1 AND n._id = l.nid GROUP BY l.nid "+
                			                	        "UNION "+
                			                	        "SELECT l.nid as nid, n.nome as nome FROM localita as l, mari as m, nazioni as n "+
                			                	        "WHERE m.lid = l._id AND n._id = l.nid GROUP BY l.nid "+
                			                	        "UNION SELECT l.nid as nid, n.nome as nome FROM localita as l, surf_spot as s, nazioni as n "+
                					                    "WHERE l._id = s.lid AND n._id = l.nid order by nome", null);
                                               break;

                      case 4:	c = db_inf.rawQuery("SELECT l.nid as _id, n.nome as nome "+
                    			                    "FROM neve AS s, localita AS l, nazioni AS n "+
                    			                    "WHERE s.lid = l._id AND l.nid = n._id "+
                    			                    "GROUP BY n._id "+
                    			                    "ORDER BY n.nome", null);
                                                    break;
			          
				  	}


				int Columnid_id = c.getColumnIndex("_id");
				int Columnid_nome = c.getColumnIndex("nome");
                               

				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iNation++;
								item = new HashMap<String, String>();
								item.put("_id",c.getString(Columnid_id));
                                // The flag drawable is looked up by name from the lower-cased id,
                                // with two ids mapped to the alternative names dox and gg.
                                // getIdentifier returns 0 when no drawable of that name exists,
                                // and resflag then holds 0.
                                int resID;

                                // excepted condition
                                if(c.getString(Columnid_id).toLowerCase().equals("do"))
                                  resID=ctx.getResources().getIdentifier("com.calterel.android.calterel:drawable/dox", null, null);
                                else if(c.getString(Columnid_id).toLowerCase().equals(" g"))
                                  resID=ctx.getResources().getIdentifier("com.calterel.android.calterel:drawable/gg", null, null);
                                else  resID=ctx.getResources().getIdentifier("com.calterel.android.calterel:drawable/"+c.getString(Columnid_id).toLowerCase(), null, null);
								item.put("resflag",String.valueOf(resID));
								item.put("nome",c.getString(Columnid_nome));

								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.nation_notfound));
				}

				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {

				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }

		return result;

	}
    
	// Lista delle citta
		public static List<Map<String, String>> getWWCity(Context ctx, String nid)
		{ 
			// Lists the places of nation nid, joined to nazioni for the nation name and ordered by
			// place name; unlike the other place lists it adds no type or icon.
			SQLiteDatabase db_inf;
                        Cursor c = null;
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> item = new HashMap<String, String>();

			int iCitta = 0;

			String localita_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

					
					// Eseguo la ricerca
					String query = "SELECT localita._id as id, localita.nome as citta, " +
							"nazioni.nome as nazione " +
							"FROM localita, nazioni WHERE localita.nid=nazioni._id and " +
							"localita.nid=? ORDER by localita.nome";
                      c = db_inf.rawQuery(query, new String[]{nid});

					int Columnid_id = c.getColumnIndex("id");
					int Columnid_citta = c.getColumnIndex("citta");
					int Columnid_nazione = c.getColumnIndex("nazione");
                                        
                                        

					if (c != null) // c is not null
					{
						// The result set has some rows
						if (c.getCount()>0)
						{
							if (c.moveToFirst())
							{
								do {
									iCitta++;
									item = new HashMap<String, String>();


									item.put("id",c.getString(Columnid_id));
									item.put("citta",c.getString(Columnid_citta));
									item.put("nazione",c.getString(Columnid_nazione)); 

									result.add(item);
								} while (c.moveToNext());
							}
						}
						else
							Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
					}

					db_inf.close();
					c.close();
				}
				catch (SQLException ex)
				 {
					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				 }

			return result;

		}

		// Lista delle localita dei mari
		public static List<Map<String, String>> getSeas(Context ctx, String nid, String rid, String pid)
		{
			// Chooses its filter from nid. For IT it lists places with mare=1 in province pid plus
			// that province's surf spots (types 1 and 3), binding pid twice. For any other nation
			// it lists seaside places, seas and surf spots of nid (types 1, 2 and 3), binding nid
			// three times. nid must not be null, since equals is called on it.
			SQLiteDatabase db_inf;
                        Cursor c = null;
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> item = new HashMap<String, String>();

			int iCitta = 0;

			String localita_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

					// Eseguo la ricerca
					if (nid.equals("IT"))                                        
						c = db_inf.rawQuery("SELECT l._id as id, l.nome as citta, '1' as type " +
											   "from localita as l, province as p where mare=1 and l.pid=? and l.pid=p.pid "+
											"UNION "+
								            "SELECT s._id as id, s.nome as citta, '3' as type from localita as l, surf_spot as s "+ 
											"where l.pid=? and l._id=s.lid "+
											"order by citta",
										new String[]{pid, pid});
									
					else
						c = db_inf.rawQuery("SELECT l._id as id, l.nome as citta, '1' as type FROM localita as l "+ 
											"WHERE l.mare = 1 AND l.nid = ? "+
								            "UNION "+
								            "SELECT m._id as id, m.nome as citta, '2' as type FROM localita as l, mari as m "+
								            "WHERE m.lid = l._id AND l.nid = ? "+
								            "UNION "+
								            "SELECT s._id as id, s.nome as citta, '3' as type FROM localita as l, surf_spot as s "+ 
								            "WHERE l._id = s.lid AND l.nid = ? "+
								            "GROUP BY s._id ORDER BY nome ASC", new String[]{nid, nid, nid});
					

					int Columnid_id = c.getColumnIndex("id");
					int Columnid_citta = c.getColumnIndex("citta");
					int Columnid_type = c.getColumnIndex("type");


					if (c != null) // c is not null
					{
						// The result set has some rows
						if (c.getCount()>0)
						{
							if (c.moveToFirst())
							{
								do {
									iCitta++;
									item = new HashMap<String, String>();

									item.put("id",c.getString(Columnid_id));
									item.put("citta",c.getString(Columnid_citta));
									// type is text '1', '2' or '3'; getInt turns it into the
									// symbolType index, so a surf spot gets the Surf drawable.
									item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
									item.put("type",c.getString(Columnid_type));
									
									result.add(item);
								} while (c.moveToNext());
							}
						}
						else
							Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
					}


					db_inf.close();
					c.close();
				}
				catch (SQLException ex)
				 {

					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				 }

			return result;


		}

		// Lista delle localita dove scia
		public static List<Map<String, String>> getSnow(Context ctx, String nid, String rid, String pid)
		{
			// Lists ski areas in province pid when nid is IT, or in nation nid otherwise, each
			// with type 4 and its lid as id, the key putFavourites reads back for modo 4.
			SQLiteDatabase db_inf;
                        Cursor c = null;
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> item = new HashMap<String, String>();

			int iCitta = 0;

			String localita_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(localita_db, null);

					// Eseguo la ricerca
					if (nid.equals("IT"))
						c = db_inf.rawQuery("SELECT s.lid as id, s.nome as citta, 4 as type FROM neve AS s, localita AS l "+
										    "WHERE s.lid = l._id AND l.pid = ? ORDER BY s.nome",
										new String[]{pid});
					else
						c = db_inf.rawQuery("SELECT s.lid as id, s.nome as citta, 4 as type FROM neve AS s, localita AS l "+
										    "WHERE s.lid = l._id AND l.nid = ? ORDER BY s.nome",
								new String[]{nid});

					int Columnid_id = c.getColumnIndex("id");
					int Columnid_citta = c.getColumnIndex("citta");
					int Columnid_type = c.getColumnIndex("type");


					if (c != null) // c is not null
					{
						// The result set has some rows
						if (c.getCount()>0)
						{
							if (c.moveToFirst())
							{
								do {
									iCitta++;
									item = new HashMap<String, String>();

									item.put("id",c.getString(Columnid_id));
									item.put("citta",c.getString(Columnid_citta));
									item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
									item.put("type",c.getString(Columnid_type));

									result.add(item);
								} while (c.moveToNext());
							}
						}
						else
							Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
					}


					db_inf.close();
					c.close();
				}
				catch (SQLException ex)
				 {

					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				 }

			return result;


		}
		
	// Lista delle autostrade
	public static List<Map<String, String>> getHighways(Context ctx)
	{ 
		// Lists every road with its code sigla and type 5. The ORDER BY sorts by the first
		// character and then numerically by the rest, so codes A1, A4 and A10 come out in that
		// order rather than the text order A1, A10, A4.
		SQLiteDatabase db_inf;
                        Cursor c = null;
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> item = new HashMap<String, String>();
 
			int iStrada = 0;

			String strade_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(strade_db, null);

					// Eseguo la ricerca
					
					c = db_inf.rawQuery("SELECT s._id as lid, s.sigla as sigla, s.nome as nome, 5 as type FROM strade as s "+ 
										"ORDER BY substr (sigla, 1,1), cast(substr(sigla, 2) as int)",
									null);
					
					int Columnid_id = c.getColumnIndex("lid");
					int Columnid_sigla = c.getColumnIndex("sigla");					
					int Columnid_nome = c.getColumnIndex("nome");
					int Columnid_type = c.getColumnIndex("type");


					if (c != null) // c is not null
					{
						// The result set has some rows
						if (c.getCount()>0)
						{
							if (c.moveToFirst())
							{
								do {
									iStrada++;
									item = new HashMap<String, String>();

									item.put("id",c.getString(Columnid_id));
									item.put("sigla",c.getString(Columnid_sigla));
									item.put("nome",c.getString(Columnid_nome));
									item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
									item.put("type",c.getString(Columnid_type));
									
									result.add(item);
								} while (c.moveToNext());
							}
						}
						else
							Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
					}


					db_inf.close();
					c.close();
				}
				catch (SQLException ex)
				 {
					
					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				 }

			return result;


		}
	
	// Lista dei tratti
	public static List<Map<String, String>> getHighwaySegment(Context ctx)
	{ 
		// Lists every segment in tratti by name, with the parent road id under idstrada and type
		// 6, which selects the Tratti stradali icon.
		SQLiteDatabase db_inf;
                        Cursor c = null;
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			Map<String, String> item = new HashMap<String, String>();
 
			int iPartStrada = 0;

			String strade_db = DB_PATH+DB_NAME;
			try
				{
					db_inf = SQLiteDatabase.openOrCreateDatabase(strade_db, null);

					// Eseguo la ricerca
					
					c = db_inf.rawQuery("SELECT t._id as tid, t.idstrada as idstrada, t.nome as nome, 6 as type "+
										"FROM tratti as t "+ 
										"ORDER BY nome ASC",
									null);
					
					int Columnid_id = c.getColumnIndex("tid");
					int Columnid_idstrada = c.getColumnIndex("idstrada");					
					int Columnid_nome = c.getColumnIndex("nome");
					int Columnid_type = c.getColumnIndex("type");


					if (c != null) // c is not null
					{
						// The result set has some rows
						if (c.getCount()>0)
						{
							if (c.moveToFirst())
							{
								do {
									iPartStrada++;
									item = new HashMap<String, String>();

									item.put("id",c.getString(Columnid_id));
									item.put("idstrada",c.getString(Columnid_idstrada));
									item.put("nome",c.getString(Columnid_nome));
									item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
									item.put("type",c.getString(Columnid_type));
									
									result.add(item);
								} while (c.moveToNext());
							}
						}
						else
							Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
					}


					db_inf.close();
					c.close();
				}
				catch (SQLException ex)
				 {
					Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
				 }

			return result;


		}
	
	/**
	 * Same as the overload above but limited to segments whose idstrada equals the argument, which
	 * is concatenated into the SQL as a number; idstrada is not put in the maps since every row
	 * shares it.
	 */
	public static List<Map<String, String>> getHighwaySegment(Context ctx, int idstrada)
	{
		SQLiteDatabase db_inf;
        Cursor c = null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();
		
		int iPartStrada = 0;

		String strade_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(strade_db, null);

				// Eseguo la ricerca
				
				c = db_inf.rawQuery("SELECT t._id as tid, t.nome as nome, 6 as type "+
									"FROM tratti as t "+ 
									"WHERE t.idstrada = "+idstrada+" "+
									"ORDER BY nome ASC",
								null);
				
				int Columnid_id = c.getColumnIndex("tid");					
				int Columnid_nome = c.getColumnIndex("nome");
				int Columnid_type = c.getColumnIndex("type");


				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iPartStrada++;
								item = new HashMap<String, String>();

								item.put("id",c.getString(Columnid_id));
								item.put("nome",c.getString(Columnid_nome));
								item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
								item.put("type",c.getString(Columnid_type));
								
								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
				}


				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }

		return result;


	}
	
	/**
	 * Lists the toll booths of segment idtratto by name with type 7; each id is the caselli _id
	 * that putFavourites looks up for modo 7.
	 */
	public static List<Map<String, String>> getHighwayStop(Context ctx, int idtratto)
	{
		SQLiteDatabase db_inf;
        Cursor c = null;
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Map<String, String> item = new HashMap<String, String>();
		
		int iCasello = 0;

		String strade_db = DB_PATH+DB_NAME;
		try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(strade_db, null);

				// Eseguo la ricerca
				
				c = db_inf.rawQuery("SELECT c._id as tid, c.nome as nome, 7 as type "+
									"FROM caselli as c "+ 
									"WHERE c.idtratto = "+idtratto+" "+
									"ORDER BY nome ASC",
								null);
				
				int Columnid_id = c.getColumnIndex("tid");					
				int Columnid_nome = c.getColumnIndex("nome");
				int Columnid_type = c.getColumnIndex("type");


				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							do {
								iCasello++;
								item = new HashMap<String, String>();

								item.put("id",c.getString(Columnid_id));
								item.put("nome",c.getString(Columnid_nome));
								item.put("restype",String.valueOf(symbolType[c.getInt(Columnid_type)]));
								item.put("type",c.getString(Columnid_type));
								
								result.add(item);
							} while (c.moveToNext());
						}
					}
					else
						Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
				}


				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			 {
				Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
			 }

		return result;


	}

	/**
	 * Capitalises the first character and lower-cases the rest, so rOMA becomes Roma. An empty
	 * string makes substring(0, 1) throw StringIndexOutOfBoundsException, which is caught and
	 * gives an empty result. strin must not be null.
	 */
	public static String UpCase(String strin)
	{
		String strout = "";
		try
		{
			strout = strin.substring(0, 1).toUpperCase() + strin.substring(1, strin.length()).toLowerCase();
		}
		catch (java.lang.StringIndexOutOfBoundsException e)
				{ strout=""; }
		return strout;
	}

	/**
	 * On API levels above 7 the answer comes from the FLAG_EXTERNAL_STORAGE bit in the package's
	 * ApplicationInfo. Older systems, or a failed package lookup, fall through to a test on the
	 * files-directory path. A path under /data/ means internal storage, one containing /mnt/ or
	 * /sdcard/ means external, and any other path or any exception gives false.
	 */
	public static boolean isInstalledOnSdCard(Context context)
	{
	    if( Build.VERSION.SDK_INT > 7)
	    {
	      PackageManager pm = context.getPackageManager();
	      PackageInfo pi;
	      try 
	      {
	        pi = pm.getPackageInfo(context.getPackageName(), 0); 
	        ApplicationInfo ai = pi.applicationInfo;
	  
	        // The mask isolates that one bit, so other flags set on the application do not affect
	        // the result.
	        if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
	        {
	          return true;
	        }
	        return false;
	      }
	      catch (PackageManager.NameNotFoundException e)
	      {
	      }
	    }

	    // Check files folder is it contains mnt pnt
	    try
	      {
	        String filePath = context.getFilesDir().getAbsolutePath();
	        if(filePath.startsWith("/data/"))
	        {
	          return false;
	        }
	        else if(filePath.contains("/mnt/"))
	        {
	          return true;
	        }
	        else if(filePath.contains("/sdcard/"))
	        {
	          return true;
	        }
	      }catch (Throwable e) {}

	    return false;
	}
        
	// Recupero id regione di una data localita'
	public static String getRegionId (String id, Context ctx)
	{
		// Returns the rid of the locality with primary key id, bound as a query argument. The
		// result is an empty string when no row matches or an SQLException occurs, and null if the
		// row's rid is null.
		SQLiteDatabase db_inf;
        String result = "";

		String dbpath = DB_PATH+DB_NAME;
		try
		{
			db_inf = SQLiteDatabase.openOrCreateDatabase(dbpath, null);

			// Eseguo la ricerca			
			String query = "SELECT rid FROM " + "localita" + " WHERE _id = ?";

			Cursor c = db_inf.rawQuery(query, new String[]{id});

			int Columnid = 0;
			Columnid = c.getColumnIndex("rid");

			if (c != null) // c is not null
			{
				// The result set has some rows
				if (c.getCount()>0)
				{
					if (c.moveToFirst())
					{
						result = c.getString(Columnid);
					}
				}
				else
				{
					Log.d("calteRel", ctx.getResources().getText(R.string.location_notfound)+": "+id);
				}
			}


			db_inf.close();
			c.close();
		}
		catch (SQLException ex)
		{
			Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err),Toast.LENGTH_LONG).show();
		}


		return result;


	}

	// Recupero id della provincia di appartenenza di una data localita'
	public static String getProvinceId (String localita, Context ctx)
		{
			// Returns the pid of the first locality whose name is exactly localita, or an empty
			// string when none matches. A null name skips the escaping and is concatenated as the
			// text null. Database failures here are only logged, with no toast.
			SQLiteDatabase db_inf;
	        String pid = "";

			String dbpath = DB_PATH+DB_NAME;
			try
			{
				db_inf = SQLiteDatabase.openOrCreateDatabase(dbpath, null);

				// Eseguo la ricerca

				if (localita != null)
					localita = localita.replaceAll("\\'", "\\'\\'");
				String query = "SELECT pid FROM " + "localita" + " WHERE nome = '"
						+localita+"'; ";

				Cursor c = db_inf.rawQuery(query, null);

				int Columnid = 0;
				Columnid = c.getColumnIndex("pid");

				if (c != null) // c is not null
				{
					// The result set has some rows
					if (c.getCount()>0)
					{
						if (c.moveToFirst())
						{
							pid = c.getString(Columnid);
						}
					}
					else
					{
						Log.d("calteRel", ctx.getResources().getText(R.string.location_notfound)+": "+pid);
					}
				}


				db_inf.close();
				c.close();
			}
			catch (SQLException ex)
			{
				Log.d("CalteRelUtils", "Non posso recuperare ID della provincia");
			}


			return pid;


		}


}
