/*
 * Opens a fixed-layout Swing window that lists the rows of the utenti table from a PostgreSQL
 * database and lets the user fill a form, add a row and delete a row. The constructor first counts
 * the rows, sizes a String array to that count and fills it with a second query. That array backs
 * a DefaultTableModel shown in a JTable. Clicking a row copies that row's values from the table
 * model into the text fields. The insert and delete buttons each open their own connection, change the
 * database, and then apply a successful change to the table model.
 */
import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Holds no fields; all state lives in constructor locals, which the anonymous listeners capture,
 * so every component and the data array are reached only through those closures.
 */
class SwingDemo18 {
    SwingDemo18() {
        JFrame jfrm = new JFrame("Una semplice swing application");

        jfrm.setSize(800, 800);

        jfrm.setLocation(100, 100);

        jfrm.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // With a null layout each component needs an explicit size and location in pixels, as
        // every block below sets them; a component left at size zero would not be visible.
        jfrm.setLayout(null);

        jfrm.getContentPane().setBackground(Color.BLUE);

        String url = "jdbc:postgresql://localhost:5432/pippo";
        String user = "postgres";
        String password = "YOUR_PASSWORD";

        String query2 = "SELECT COUNT(*) AS totale FROM utenti";
        int nRecord = 0;

        // The count is read first so the array below can be given one slot per record; if the
        // connection or query fails, nRecord stays 0.
        try (Connection connection = DriverManager.getConnection(url, user, password);
                PreparedStatement statement2 = connection.prepareStatement(query2);
                ResultSet resultSet2 = statement2.executeQuery()) {
            if (resultSet2.next()) {
                nRecord = resultSet2.getInt("totale");
            }

            System.out.println("Record :" + nRecord);

        } catch (SQLException e) {
            System.err.println("Errore durante la lettura dal database: " + e.getMessage());
            e.printStackTrace();
        }

        // Each row holds id, nome and email as strings, in that order; the click listener and the
        // delete button both read column 0 as the id.
        String data[][] = new String[nRecord][3];
        String query = "SELECT id, nome, email FROM utenti";

        try (Connection connection = DriverManager.getConnection(url, user, password);
                PreparedStatement statement = connection.prepareStatement(query);
                ResultSet resultSet = statement.executeQuery()) {

            // row advances once per fetched record, filling the array in the order the query
            // returns rows and stopping when the array, sized by the count, is full.
            int row = 0;
            while (row < data.length && resultSet.next()) {
                // Aggiungi il record alla lista

                data[row][0] = resultSet.getString("id");
                data[row][1] = resultSet.getString("nome");
                data[row][2] = resultSet.getString("email");
                row++;
            }

            System.out.println("Record :" + nRecord);

        } catch (SQLException e) {
            System.err.println("Errore durante la lettura dal database: " + e.getMessage());
            e.printStackTrace();
        }

        // Initializing column names
        String column[] = { "Id", "Nome", "Email" };

        // Initializing the JTable
        DefaultTableModel model = new DefaultTableModel(data, column);
        JTable jtb = new JTable(model);
        // jtfName sits directly on the frame, not on the panel, and is filled only by a table
        // click, with the value from column 0.
        JTextField jtfName = new JTextField(20);
        jtfName.setSize(200, 30);
        jtfName.setLocation(50, 460);

        JTextField cNome = new JTextField(20);
        cNome.setSize(200, 30);
        cNome.setLocation(0, 60);

        JTextField cCognome = new JTextField(20);
        cCognome.setSize(200, 30);
        cCognome.setLocation(0, 110);

        JTextField cEmail = new JTextField(20);
        cEmail.setSize(200, 30);
        cEmail.setLocation(0, 160);

        JPanel pnl = new JPanel();

        // The panel sits at 50,500 on the frame, below the scroll pane, which ends at y 450. Its
        // children are placed relative to the panel's own top-left corner.
        pnl.setSize(400, 200);
        pnl.setLocation(50, 500);
        pnl.setBackground(Color.YELLOW);
        JLabel jlbC = new JLabel("Questo è un pannello!");
        jlbC.setSize(200, 30);
        jlbC.setLocation(0, 10);
        pnl.setLayout(null);
        pnl.add(jlbC);

        pnl.add(cNome);
        pnl.add(cCognome);
        pnl.add(cEmail);

        jtb.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // rowAtPoint returns -1 when the click falls below the last row. For that reason
                // the fields are cleared first and refilled only when the index is inside the
                // table model. For example, with 3 rows a click on row 2 fills them, while a
                // click under the rows leaves them empty.
                int row = jtb.rowAtPoint(e.getPoint());

                System.out.println("SC " + row);
                jtfName.setText("");
                cNome.setText("");
                cCognome.setText("");
                cEmail.setText("");
                System.out.println(data.length);
                if (row >= 0 && row < model.getRowCount()) {
                    System.out.println("C");
                    cNome.setText((String) model.getValueAt(row, 0));
                    cCognome.setText((String) model.getValueAt(row, 1));
                    cEmail.setText((String) model.getValueAt(row, 2));
                    jtfName.setText((String) model.getValueAt(row, 0));
                }
            }
        });

        // Creating JScrollPane
        JScrollPane pane = new JScrollPane(jtb);

        // Setting position of the pane
        pane.setSize(400, 400);
        pane.setLocation(50, 50);

        // The three buttons are stacked at x 500 with tops at 50, 90 and 130 and a height of 30,
        // leaving 10 pixels between them.
        JButton clearButton = new JButton("Pulisci Maschera");
        clearButton.setSize(200, 30);
        clearButton.setLocation(500, 50);

        JButton inserisciButton = new JButton("Inserimento riga tabella");
        inserisciButton.setSize(200, 30);
        inserisciButton.setLocation(500, 90);

        JButton cancellaButton = new JButton("Cancella riga");
        cancellaButton.setSize(200, 30);
        cancellaButton.setLocation(500, 130);

        // Clears only the three panel fields; jtfName and the table keep their contents.
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cNome.setText("");
                cCognome.setText("");
                cEmail.setText("");
            }
        });

        inserisciButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Every insert opens a new connection with the same settings the startup queries
                // used.
                String url = "jdbc:postgresql://localhost:5432/pippo";
                String user = "postgres";
                String password = "YOUR_PASSWORD";

                DefaultTableModel model = (DefaultTableModel) jtb.getModel();
                int maxId = 0;

                try {

                    // Next id: highest id in the first column plus one
                    Optional<Integer> id = IntStream.range(0, model.getRowCount())
                            .mapToObj(r -> Integer.parseInt(String.valueOf(model.getValueAt(r, 0))))
                            .max(Integer::compare);

                    // With no rows, max yields an empty Optional and maxId stays 0. maxId also
                    // stays 0 when a cell cannot be parsed and the NumberFormatException is
                    // caught. For example, ids 1, 2 and 5 give maxId 6.
                    if (id.isPresent()) {
                        maxId = id.get() + 1;
                        System.out.println("Max Id: " + maxId);
                    } else {
                        System.out.println("Array is empty.");
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                try (Connection connection = DriverManager.getConnection(url, user, password);
                        PreparedStatement preparedStatement = connection
                                .prepareStatement("INSERT INTO utenti (id, nome, email) VALUES (?, ?, ?)")) {

                    // The placeholders are bound in column order id, nome, email, with values
                    // taken from maxId, cNome and cEmail respectively.
                    preparedStatement.setInt(1, maxId);
                    preparedStatement.setString(2, cNome.getText());
                    preparedStatement.setString(3, cEmail.getText());

                    int rowsInserted = preparedStatement.executeUpdate();

                    // The model gets the new row only after the database reports at least one
                    // inserted row, so a failed insert leaves the table unchanged.
                    if (rowsInserted > 0) {
                        String newInnerArray[] = new String[3];
                        newInnerArray[0] = String.valueOf(maxId);
                        newInnerArray[1] = cNome.getText();
                        newInnerArray[2] = cEmail.getText();

                        model.addRow(newInnerArray);
                        jtb.setModel(model);

                    }

                } catch (SQLException ex) {
                    ex.printStackTrace();
                }

            }
        });

        cancellaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // With a null parent the dialog is centred on screen. Only an explicit yes returns
                // YES_OPTION; answering no or closing the dialog does nothing.
                int choice = JOptionPane.showConfirmDialog(null, "Vuoi eliminare questo record?", "Conferma",
                        JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) {

                    // The row is the one selected in the table; with none selected the result is
                    // -1, which skips the delete and leaves the fields untouched.
                    int row = jtb.getSelectedRow();

                    if (row >= 0) {

                        String id = String.valueOf(jtb.getModel().getValueAt(row, 0));

                        String url = "jdbc:postgresql://localhost:5432/pippo";
                        String user = "postgres";
                        String password = "YOUR_PASSWORD";

                        try (Connection connection = DriverManager.getConnection(url, user, password);
                                PreparedStatement preparedStatement = connection
                                        .prepareStatement("DELETE FROM utenti WHERE id = ?")) {

                            // The id is bound as a string, taken from column 0 of the model row
                            // found above.
                            preparedStatement.setString(1, id);

                            int rowsDeleted = preparedStatement.executeUpdate();

                            // The same row index is removed from the model only when the database
                            // deleted at least one row. The fields below are cleared whether or
                            // not the delete succeeded, as long as a row was found.
                            if (rowsDeleted > 0) {

                                DefaultTableModel model = (DefaultTableModel) jtb.getModel();

                                model.removeRow(row);

                                jtb.setModel(model);
                                System.out.println("Riga cancellata con successo dal database.");
                            }

                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }

                        cNome.setText("");
                        cCognome.setText("");
                        cEmail.setText("");
                    }
                }
            }
        });

        // Adding Panel to the frame
        jfrm.add(pane);
        jfrm.add(jtfName);
        jfrm.add(clearButton);
        jfrm.add(inserisciButton);
        jfrm.add(cancellaButton);

        jfrm.add(pnl);

        jfrm.setVisible(true);
    }

    public static void main(String args[]) {

        // invokeLater runs the constructor on the event dispatch thread, where Swing components
        // are meant to be created and changed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new SwingDemo18();
            }
        });
    }
}
