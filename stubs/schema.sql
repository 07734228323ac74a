-- STAND-IN for the GLInterface_production schema (SQL Server), run by stubs/.../SQLServerDriver on every connection.
CREATE SCHEMA IF NOT EXISTS dbo;
SET SCHEMA dbo;
CREATE TABLE IF NOT EXISTS GL_TRANSACTION_LOT (ID INT PRIMARY KEY, LotNumber VARCHAR(20), FileName VARCHAR(100),
  TotalLotValue DECIMAL(18,2), LineNumber INT, Status VARCHAR(20));
CREATE TABLE IF NOT EXISTS GL_PREMIUM_LINE (IdEvent INT, Event VARCHAR(10), LotNumber VARCHAR(20), AnoContabil VARCHAR(4),
  DTLAN DATE, DTDOC DATE, Apolice VARCHAR(20), CodEvento VARCHAR(10), Parcela VARCHAR(2), Premio VARCHAR(23), IOF VARCHAR(23),
  Ramo VARCHAR(4), Produto VARCHAR(10), Canal VARCHAR(10), Endosso VARCHAR(60), Cli VARCHAR(20), Mod VARCHAR(10), Proposta VARCHAR(30));
CREATE TABLE IF NOT EXISTS GL_CLAIM_LINE (IdEvent INT, Event VARCHAR(10), LotNumber VARCHAR(20), AnoContabil VARCHAR(4),
  DTLAN DATE, DTDOC DATE, Apolice VARCHAR(20), CodEvento VARCHAR(10), Sinto VARCHAR(23), Pgdes VARCHAR(23), Pghon VARCHAR(23),
  Dtav DATE, Dtcm DATE, Ramo VARCHAR(4), Produto VARCHAR(10), Canal VARCHAR(10), Cli VARCHAR(20), Mod VARCHAR(10), Sinistro VARCHAR(20));
CREATE TABLE IF NOT EXISTS GL_PATH (ID INT PRIMARY KEY, OutFileName VARCHAR(255));
CREATE TABLE IF NOT EXISTS GL_EVENT (ID INT PRIMARY KEY, Event VARCHAR(10));
CREATE ALIAS IF NOT EXISTS CreateLotFileAdjust FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.createLotFileAdjust';
CREATE ALIAS IF NOT EXISTS CreateLotFileSinAdjust FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.createLotFileSinAdjust';
CREATE ALIAS IF NOT EXISTS GetpathGLAdjust FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.getpathGLAdjust';
CREATE ALIAS IF NOT EXISTS GetEventGL FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.getEventGL';
CREATE ALIAS IF NOT EXISTS GetTotalEventGL FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.getTotalEventGL';
CREATE ALIAS IF NOT EXISTS spUpdateStatus FOR 'com.microsoft.sqlserver.jdbc.SQLServerDriver.spUpdateStatus';
