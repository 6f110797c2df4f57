/*
 * Searches the local locality database as the user types and shows matching places in a
 * RecyclerView. Each text change calls search, which opens a read-only connection, builds one SQL
 * UNION query from the typed text and hands it to a single-thread executor. A shared generation
 * counter lets a queued task see that a newer search has replaced it. The task turns the cursor
 * rows into maps and posts a new adapter to the UI thread. Tapping a result calls onLocalityClick,
 * which opens a WebcamLocationFragment and closes the search widget.
 */
package com.calterel.android.calterel.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.SearchAndChronolgyHomeAdapter;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.WebcamLocationFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.KeyboardUtility;
import com.calterel.android.calterel.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchViewWebcamWidgetFragment extends Fragment {

    private ImageView backImageView;
    private RecyclerView searchList;
    private EditText localitySearchEditText;

    /**
     * One worker thread runs the queries one after another in submission order, so a stale task is
     * always checked before a newer one starts.
     */
    private final ExecutorService searchExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Holds the most recently submitted query.
     */
    private Future<?> currentSearchTask;

    /**
     * Counts submitted searches, so a queued query can tell that a newer one has replaced it.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger();

    /**
     * Wires the back button and the text field, then focuses the field and shows the keyboard so
     * typing can begin at once. The back button and onLocalityClick both cast the host to
     * MainActivity to call toggleSearchWebcamViewWidget.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_search_view_simple, container, false);

        backImageView = layout.findViewById(R.id.search_widget_back);
        backImageView.setOnClickListener(v -> ((MainActivity) getActivity()).toggleSearchWebcamViewWidget());

        localitySearchEditText = layout.findViewById(R.id.search_field);
        searchList = layout.findViewById(R.id.search_list);
        searchList.setLayoutManager(new LinearLayoutManager(getContext()));

        localitySearchEditText.requestFocus();
        localitySearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a search on every character change, including deletions, so clearing the
                // field also searches, with an empty string.
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        KeyboardUtility.ShowKeyboard(getActivity());

        return layout;
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard that onCreateView showed before the fragment goes away.
        KeyboardUtility.HideKeyboard(getActivity(), localitySearchEditText);
        super.onDestroy();
    }

    /**
     * Runs on the thread that calls the text watcher and reads the fragment's context and string
     * resources there. Only the query and the cursor reading run on the executor, and the
     * connection opened here belongs to the submitted task.
     */
    private void search(String query) {
        // A newer search makes any earlier query skip rawQuery when it starts. The task checks
        // for that only once, before rawQuery, and still closes its connection.
        final int generation = searchGeneration.incrementAndGet();

        Context context = getContext();
        // Returns when the fragment has no context. The counter has already been bumped, so a task
        // still queued from an earlier keystroke will also skip its query.
        if (context == null) {
            return;
        }

        // Opens a fresh connection on each keystroke. The task's finally block closes it whether
        // the query ran, was skipped or failed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                AppConfiguration.DATABASE_PATH + AppConfiguration.DATABASE_NAME,
                null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
        );

        String locationNameField =
                DBUtils.getLocationNameField(context);

        // Lowercases the text to match the LOWER(...) comparisons, since GLOB is case-sensitive.
        // Doubling single quotes lets the text sit inside the quoted SQL literals below, e.g.
        // l'aquila becomes l''aquila.
        query = query.toLowerCase().replaceAll("'", "''");

        // The surrounding stars let GLOB match the text anywhere in a name. searchSmall has no
        // stars, so it only matches a whole name.
        String searchFuzzy =
                "*" + StringUtils.addAccentOptionsToString(query) + "*";

        String searchSmall =
                StringUtils.addAccentOptionsToString(query);

        // Every %1$s placeholder takes the same quoted pattern, so each name column is tested
        // against it. The five-column variant is used only when DBUtils reports the extra language
        // columns on localita.
        String queryLabels =
                DBUtils.tableHasMultilangColumns(db, "localita")
                        ? "(LOWER(z.nome) GLOB %1$s OR LOWER(z.nome_eng) GLOB %1$s OR LOWER(z.nome_fr) GLOB %1$s OR LOWER(z.nome_de) GLOB %1$s OR LOWER(z.nome_es) GLOB %1$s)"
                        : "(LOWER(z.nome) GLOB %1$s OR LOWER(z.nome_eng) GLOB %1$s)";

        // Each subselect tags its rows with a type and a country_type. The outer DISTINCT leaves
        // out country_type, so a place found by several subselects collapses to one row. The outer
        // WHERE drops type '1' (mare=1 localities) and type '4' (neve). Rows sort by country_type,
        // then higher popolazione, then name, capped at 1000.
        final String sql =
                "SELECT DISTINCT _id, citta, provincia, nazione, nid, TYPE, SIGLA, popolazione FROM (" +

                        "SELECT z._id as _id, z." + locationNameField + " as citta, p.nome as provincia, n." + locationNameField +
                        " as nazione, n._id as nid, '0' as type, \"\" as sigla, z.popolazione as popolazione, 1 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + searchFuzzy + "'") +
                        " AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid = '" + getString(R.string.languageid_sql) + "' AND z.nid = n._id " +

                        "UNION " +

                        "SELECT z._id, z." + locationNameField + ", p.nome, n." + locationNameField +
                        ", n._id, '0', \"\", z.popolazione, 2 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + searchFuzzy + "'") +
                        " AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid = '" + getString(R.string.languageid_sql) + "' AND z.nid = n._id " +

                        "UNION " +

                        "SELECT  z._id, z." + locationNameField + ", p.nome, n." + locationNameField +
                        ", n._id, '0', \"\", z.popolazione, 0 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + searchSmall + "'") +
                        " AND (z.rid IS null OR z.rid <> 'SEA')  AND z.nid = n._id " +

                        "UNION " +

                        "SELECT  z._id, z." + locationNameField + ", p.nome, n." + locationNameField +
                        ", n._id, '0', \"\", z.popolazione, 3 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + searchFuzzy + "'") +
                        " AND (z.rid IS null OR z.rid <> 'SEA')  AND z.nid = n._id " +

                        "UNION " +

                        "SELECT z._id, z." + locationNameField + ", p.nome, n." + locationNameField +
                        ", n._id, '0', \"\", z.popolazione, 3 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + searchFuzzy + "'") +
                        " AND (z.rid IS null OR z.rid <> 'SEA') AND z.nid != '" + getString(R.string.languageid_sql) +
                        "' AND z.nid = n._id " +

                        "UNION " +

                        "SELECT z._id, z." + locationNameField + ", p.nome, n." + locationNameField +
                        ", n._id, '1', \"\", z.popolazione, 2 as country_type " +
                        "FROM localita as z, nazioni as n LEFT JOIN province as p ON z.pid = p.pid WHERE " +
                        String.format(queryLabels, "'" + query + "'") +
                        " AND z.nid = n._id AND mare=1 " +

                        "UNION SELECT _id, nome, \"\", \"\", \"\", '2', \"\", 0, 3 as country_type FROM mari WHERE nome LIKE '" + query + "%' " +

                        "UNION SELECT _id, nome, \"\", \"\", \"\", '3', \"\", 0, 4 as country_type FROM surf_spot WHERE nome LIKE '" + query + "%' " +

                        "UNION SELECT lid, nome, \"\", \"\", \"\", '4', \"\", 0, 5 as country_type FROM neve WHERE nome LIKE '" + query + "%' " +

                        "UNION SELECT _id, nome, \"\", \"\", \"\", '5', sigla, 0, 6 as country_type FROM strade WHERE nome LIKE '" + query +
                        "%' OR sigla LIKE '" + query + "%' " +

                        ") WHERE type <> '4' AND type <> '1' ORDER BY country_type ASC,  popolazione DESC, citta ASC LIMIT 0, 1000";

        // The Future is stored in currentSearchTask, but nothing here waits on it, so results
        // arrive asynchronously.
        currentSearchTask = searchExecutor.submit(() -> {
            Cursor cursor = null;

            try {
                // Skips the query if this task was interrupted or a newer search was submitted.
                if (Thread.currentThread().isInterrupted() || generation != searchGeneration.get()) {
                    return;
                }

                cursor = db.rawQuery(sql, null);

                List<Map<String, String>> elements = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // Column 4 is nid. The mari, surf_spot and strade subselects set it to an
                    // empty string, so only locality rows whose nid equals IT, ignoring case,
                    // become list entries.
                    if (cursor.getString(4).equalsIgnoreCase("IT")) {
                        Map<String, String> element = new HashMap<>();
                        // The adapter reads the keys id, name, province and country, and id is the
                        // integer _id written as text.
                        element.put("id", "" + cursor.getInt(0));
                        element.put("name", cursor.getString(1));
                        element.put("province", cursor.getString(2));
                        element.put("country", cursor.getString(3));
                        elements.add(element);
                    }
                }

                // A new adapter replaces the old list wholesale, so an empty result set clears the
                // list.
                getActivity().runOnUiThread(() -> {
                    SearchAndChronolgyHomeAdapter adapter =
                            new SearchAndChronolgyHomeAdapter(getContext(), elements,
                                    (id, locName) -> onLocalityClick(new Locality(id, locName)));

                    adapter.setLightAspect(true);

                    searchList.setAdapter(adapter);
                });

            } catch (SQLException e) {
                // a failed query simply leaves the current results in place
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The connection is closed on the worker thread because the task owns the
                // connection that search opened.
                db.close();
            }
        });
    }

    /**
     * Opens the webcam page for the chosen locality, then closes the search widget and hides the
     * keyboard.
     */
    public void onLocalityClick(Locality locality) {
        WebcamLocationFragment fragment = WebcamLocationFragment.create(locality);
        FragmentsManager.getInstance().setContentFragment(fragment);

        ((MainActivity) getActivity()).toggleSearchWebcamViewWidget();
        KeyboardUtility.HideKeyboard(getActivity(), localitySearchEditText);
    }

}
