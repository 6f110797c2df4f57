-- The places database the app ships (AppConfiguration.DATABASE_PATH + DATABASE_NAME), in its plainest form: the
-- tables and columns that DBUtils, the search screens and SendActivity read, with a few sample places
-- DataBaseHelper runs it statement by statement, split on semicolons, when the database does not exist yet. The
-- localita table is later replaced by the web service's getDB answer (WSManager.updateDatabase).
CREATE TABLE continenti (_id TEXT PRIMARY KEY, nome TEXT, nome_eng TEXT);
CREATE TABLE nazioni (_id TEXT PRIMARY KEY, zid TEXT, nome TEXT, nome_eng TEXT);
CREATE TABLE regioni (rid TEXT, nome TEXT);
CREATE TABLE province (pid TEXT, rid TEXT, nome TEXT);
CREATE TABLE localita (_id INTEGER PRIMARY KEY, nome TEXT, nome_eng TEXT, lat REAL, lon REAL, pid TEXT, nid TEXT,
    rid TEXT, tipo INTEGER, mare INTEGER, popolazione INTEGER, slug TEXT, nomefile TEXT, app_usa_reallid INTEGER,
    reallid INTEGER);
CREATE TABLE mari (_id INTEGER PRIMARY KEY, lid INTEGER, nome TEXT);
CREATE TABLE surf_spot (_id INTEGER PRIMARY KEY, lid INTEGER, nome TEXT);
CREATE TABLE neve (_id INTEGER PRIMARY KEY, lid INTEGER, nome TEXT);
CREATE TABLE strade (_id INTEGER PRIMARY KEY, sigla TEXT, nome TEXT);
CREATE TABLE tratti (_id INTEGER PRIMARY KEY, idstrada INTEGER, nome TEXT);
CREATE TABLE caselli (_id INTEGER PRIMARY KEY, idtratto INTEGER, nome TEXT);
CREATE TABLE preferiti (_id INTEGER PRIMARY KEY, id INTEGER, pid TEXT, nid TEXT, nome TEXT, type INTEGER,
    predefined INTEGER);
INSERT INTO continenti VALUES ('EU', 'Europa', 'Europe');
INSERT INTO nazioni VALUES ('IT', 'EU', 'Italia', 'Italy');
INSERT INTO regioni VALUES ('5', 'Emilia-Romagna'), ('7', 'Lazio'), ('9', 'Lombardia'), ('12', 'Piemonte');
INSERT INTO province VALUES ('MI', '9', 'Milano'), ('VC', '12', 'Vercelli'), ('RM', '7', 'Roma'), ('RN', '5', 'Rimini');
INSERT INTO localita VALUES
    (5913, 'Milano', 'Milan', 45.46, 9.19, 'MI', 'IT', '9', 0, 0, 1350000, 'milano', 'milano', 0, 5913),
    (1001, 'Valcolle', 'Valcolle', 45.1, 9.2, 'VC', 'IT', '12', 0, 0, 9000, 'valcolle', 'valcolle', 0, 1001),
    (1002, 'Montebello', 'Montebello', 45.2, 9.3, 'VC', 'IT', '12', 0, 0, 4000, 'montebello', 'montebello', 0, 1002),
    (42, 'Roma', 'Rome', 41.9, 12.5, 'RM', 'IT', '7', 0, 0, 2800000, 'roma', 'roma', 0, 42),
    (7001, 'Rimini mare', 'Rimini beach', 44.06, 12.58, 'RN', 'IT', '5', 1, 1, 0, 'rimini-mare', 'rimini-mare', 0, 7001);
INSERT INTO strade VALUES (1, 'A1', 'Autostrada del Sole');
