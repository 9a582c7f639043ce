/*
 * Exercises the window built by SwingDemo18.main end to end against the PostgreSQL table utenti.
 * Each test reseeds the table over JDBC, calls start to find the window's widgets by walking its
 * component tree, drives them, and then compares the JTable, the form fields and a fresh database
 * read. The widget fields stay null until start runs, so every test calls start before any helper
 * that touches them. Most widget reads and actions go through invokeAndWait, so assertions see the
 * state after the event thread has run the handlers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window that SwingDemo18.main builds against the local database pippo, which
 * db/setup.sh prepares. Needs a display (xvfb-run where there is none).
 */
class SwingDemo18Test {
    /**
     * Shared by setRows and dbRows, each of which opens and closes its own connection per call.
     */
    private static final String URL = "jdbc:postgresql://localhost:5432/pippo";
    private static final String USER = "postgres";
    private static final String PASSWORD = "YOUR_PASSWORD";

    static {
        // Loads MouseEvent before any window shows: loading it on the event thread while the X
        // toolkit thread waits for it can deadlock the two.
        MouseEvent.getMouseModifiersText(0);
    }

    private JFrame frame;
    private JTable table;
    /**
     * The text field placed directly on the content pane, outside the panel; the click tests
     * expect it to show the selected row's id.
     */
    private JTextField jtfName;
    /**
     * Taken from the panel's text fields in order; after a row click the tests expect these three
     * to hold the row's id, name and email.
     */
    private JTextField cNome;
    private JTextField cCognome;
    private JTextField cEmail;

    @BeforeEach
    void setUp() throws Exception {
        // The ids 1, 2 and 5 leave a gap, so the insert test's expected id 6 is one more than the
        // largest id, not the row count plus one.
        setRows(new String[][] { { "1", "Mario", "mario@example.com" }, { "2", "Luigi", "luigi@example.com" },
                { "5", "Anna", "anna@example.com" } });
    }

    @AfterEach
    void tearDown() throws Exception {
        // Null when start was not called or failed before finding the window.
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Each row must have at least three elements, and an empty array leaves the table empty.
     */
    private static void setRows(String[][] rows) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
                PreparedStatement truncate = connection.prepareStatement("TRUNCATE utenti");
                PreparedStatement insert = connection
                        .prepareStatement("INSERT INTO utenti (id, nome, email) VALUES (?, ?, ?)")) {
            // Truncating first keeps rows from earlier tests, including ones the application
            // inserted, out of the next test.
            truncate.executeUpdate();
            for (String[] row : rows) {
                for (int c = 0; c < 3; c++) {
                    // JDBC parameters are numbered from 1, hence c + 1.
                    insert.setString(c + 1, row[c]);
                }
                insert.executeUpdate();
            }
        }
    }

    private static List<String> dbRows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
                PreparedStatement statement = connection
                        .prepareStatement("SELECT id, nome, email FROM utenti ORDER BY id");
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Rows read as "id,nome,email"; an empty email yields a trailing comma, as in
                // "0,Paolo,".
                rows.add(resultSet.getString(1) + "," + resultSet.getString(2) + "," + resultSet.getString(3));
            }
        }
        return rows;
    }

    private List<String> tableRows() throws Exception {
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Reads the table's cells on the event thread so the row count and the values come
            // from one consistent state.
            for (int r = 0; r < table.getRowCount(); r++) {
                rows.add(table.getValueAt(r, 0) + "," + table.getValueAt(r, 1) + "," + table.getValueAt(r, 2));
            }
        });
        // String order matches dbRows' id order while ids are single digits, as in these tests;
        // "10,..." would sort before "2,...".
        rows.sort(null);
        return rows;
    }

    private void start() throws Exception {
        SwingDemo18.main(new String[0]);
        // The empty task returns only after everything queued on the event thread so far has run,
        // so the window is in place before frames are searched.
        SwingUtilities.invokeAndWait(() -> {
        });
        for (Frame f : Frame.getFrames()) {
            // Frames disposed by earlier tests are no longer displayable, so only this test's
            // window matches the title.
            if (f.isDisplayable() && "Una semplice swing application".equals(f.getTitle())) {
                frame = (JFrame) f;
            }
        }
        assertNotNull(frame);
        Container content = frame.getContentPane();
        // Expects one text field directly on the content pane and a panel holding at least three
        // text fields; with several of either, the last one wins.
        for (Component c : content.getComponents()) {
            if (c instanceof JTextField) {
                jtfName = (JTextField) c;
            } else if (c instanceof JPanel) {
                List<JTextField> fields = new ArrayList<>();
                for (Component p : ((JPanel) c).getComponents()) {
                    if (p instanceof JTextField) {
                        fields.add((JTextField) p);
                    }
                }
                cNome = fields.get(0);
                cCognome = fields.get(1);
                cEmail = fields.get(2);
            }
        }
        // The first JTable found depth first, even when it is nested inside another container.
        table = find(content, JTable.class, null);
    }

    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component c : parent.getComponents()) {
            // When text is given, the match is cast to JButton, so callers pass a text only
            // together with JButton.class.
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no component in the whole subtree matches.
        return null;
    }

    private void clickRow(int row) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // For example, a cell at y 16 with height 16 gives a centre at y 24.
            Rectangle cell = table.getCellRect(row, 1, true);
            int x = cell.x + cell.width / 2;
            int y = cell.y + cell.height / 2;
            long now = System.currentTimeMillis();
            // Sends the full press, release and click sequence with button 1 and a click count of
            // 1, so the table's own mouse handling selects the row before any click listener reads
            // the selection.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                table.dispatchEvent(new MouseEvent(table, id, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    private void press(String text) throws Exception {
        JButton button = find(frame.getContentPane(), JButton.class, text);
        // invokeAndWait returns only after the button's action listeners have finished.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Fills the three panel fields and presses the insert button. */
    private void insert(String nome, String cognome, String email) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            cNome.setText(nome);
            cCognome.setText(cognome);
            cEmail.setText(email);
        });
        press("Inserimento riga tabella");
    }

    /** Presses "Cancella riga" and answers the confirm dialog from this thread. */
    private void delete(boolean yes) throws Exception {
        JButton button = find(frame.getContentPane(), JButton.class, "Cancella riga");
        // invokeLater, because the handler opens a modal confirm dialog; waiting for doClick would
        // block until the dialog is answered, which only this thread can do.
        SwingUtilities.invokeLater(button::doClick);
        // Uses the look and feel's current Yes or No text, so the search matches whatever label
        // the dialog shows.
        String answer = UIManager.getString(yes ? "OptionPane.yesButtonText" : "OptionPane.noButtonText");
        JButton choice = null;
        // Polls every 100 ms, giving the dialog about ten seconds to appear before the assertion
        // fails.
        for (int i = 0; i < 100 && choice == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Conferma".equals(((JDialog) w).getTitle())) {
                    choice = find((JDialog) w, JButton.class, answer);
                }
            }
        }
        assertNotNull(choice);
        SwingUtilities.invokeAndWait(choice::doClick);
        // Lets the handler that showed the dialog finish its work after the dialog returns, before
        // the test reads state.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    private List<String> form() throws Exception {
        List<String> values = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            values.add(cNome.getText());
            values.add(cCognome.getText());
            values.add(cEmail.getText());
            values.add(jtfName.getText());
        });
        return values;
    }

    @Test
    void startListsEveryRow() throws Exception {
        start();
        List<String> rows = tableRows();
        assertEquals(dbRows(), rows);
        assertEquals(3, rows.size());
    }

    @Test
    void clickFillsFormFromRow() throws Exception {
        start();
        clickRow(1);
        String id = (String) table.getValueAt(1, 0);
        // The expected list uses the id twice: once for the first panel field and once for the
        // standalone field.
        assertEquals(List.of(id, (String) table.getValueAt(1, 1), (String) table.getValueAt(1, 2), id), form());
    }

    @Test
    void clearEmptiesPanelFieldsOnly() throws Exception {
        start();
        clickRow(0);
        press("Pulisci Maschera");
        // The standalone field still holds row 0's id, showing that clearing touches only the
        // panel.
        assertEquals(List.of("", "", "", table.getValueAt(0, 0)), form());
    }

    @Test
    void insertAddsNextIdToDatabaseAndTable() throws Exception {
        start();
        insert("Paolo", "Rossi", "paolo@example.com");
        assertEquals(List.of("1,Mario,mario@example.com", "2,Luigi,luigi@example.com", "5,Anna,anna@example.com",
                "6,Paolo,paolo@example.com"), dbRows());
        assertEquals(dbRows(), tableRows());
    }

    @Test
    void insertIntoEmptyTableGetsIdZero() throws Exception {
        // With no rows at all, the next id the tests expect is 0.
        setRows(new String[0][]);
        start();
        insert("Paolo", "", "");
        assertEquals(List.of("0,Paolo,"), dbRows());
        assertEquals(dbRows(), tableRows());
    }

    @Test
    void clickOnInsertedRowFillsForm() throws Exception {
        start();
        insert("Paolo", "Rossi", "paolo@example.com");
        // Row 3 is the fourth row, the one just inserted.
        clickRow(3);
        assertEquals(List.of("6", "Paolo", "paolo@example.com", "6"), form());
    }

    @Test
    void deleteYesRemovesSelectedRowAndClearsForm() throws Exception {
        start();
        clickRow(1);
        String id = (String) table.getValueAt(1, 0);
        List<String> expected = new ArrayList<>(dbRows());
        // The trailing comma keeps id 1 from also matching a row such as 10.
        expected.removeIf(r -> r.startsWith(id + ","));
        delete(true);
        assertEquals(expected, dbRows());
        assertEquals(expected, tableRows());
        assertEquals(List.of("", "", ""), form().subList(0, 3));
    }

    @Test
    void deleteAnsweredNoChangesNothing() throws Exception {
        start();
        clickRow(1);
        List<String> before = form();
        delete(false);
        assertEquals(3, dbRows().size());
        assertEquals(dbRows(), tableRows());
        assertEquals(before, form());
    }

    @Test
    void deleteWithNoRowSelectedDeletesNothing() throws Exception {
        start();
        // No row was clicked, so nothing is selected when the confirmation is answered yes.
        delete(true);
        assertEquals(3, dbRows().size());
        assertEquals(dbRows(), tableRows());
    }
}
