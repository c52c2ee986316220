-- Tabelas do sistema de autenticação (SAA) lidas pelo DefaultSAAJdbcRealm.
CREATE TABLE Usuario (
    id INTEGER PRIMARY KEY,
    login VARCHAR(100) NOT NULL UNIQUE,
    senha VARCHAR(255),
    nome VARCHAR(255)
);

CREATE TABLE Sistema (
    id INTEGER PRIMARY KEY,
    sigla VARCHAR(50) NOT NULL UNIQUE
);

CREATE TABLE Papel (
    id INTEGER PRIMARY KEY,
    nome VARCHAR(100) NOT NULL,
    Sistema_id INTEGER NOT NULL,
    FOREIGN KEY (Sistema_id) REFERENCES Sistema (id)
);

CREATE TABLE PapelDoUsuario (
    Usuario_id INTEGER NOT NULL,
    Papel_id INTEGER NOT NULL,
    PRIMARY KEY (Usuario_id, Papel_id),
    FOREIGN KEY (Usuario_id) REFERENCES Usuario (id),
    FOREIGN KEY (Papel_id) REFERENCES Papel (id)
);
