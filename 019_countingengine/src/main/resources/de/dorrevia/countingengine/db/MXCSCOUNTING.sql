-- Table of the counting engine (CountingDBOperation): one row a day of formatting and destination.
-- Create it in the schema that the engine is given as DBSchema.
CREATE TABLE MXCSCOUNTING (
    DATEOFFORMATING   DATE         NOT NULL,
    LASTTIMEFORMATTED TIMESTAMP,
    DESTINATION       VARCHAR(255) NOT NULL,
    PAGES             BIGINT,
    DOCUMENTS         BIGINT,
    LASTTIMEUPDATED   TIMESTAMP,
    CHECKSUM          VARCHAR(255),
    PRIMARY KEY (DATEOFFORMATING, DESTINATION)
);
