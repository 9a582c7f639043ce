-- Table utenti of database pippo, as SwingDemo18 reads and writes it. The id is text: the insert
-- binds it as an integer, which PostgreSQL stores as text, and the delete compares it as a string.
CREATE TABLE IF NOT EXISTS utenti (
    id VARCHAR(20) PRIMARY KEY,
    nome VARCHAR(255),
    email VARCHAR(255)
);
