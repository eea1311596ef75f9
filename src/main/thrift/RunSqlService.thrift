// RunSqlService: the Raltato host's calls into the Spark driver.
namespace java com.raltato.spark.driver

enum ResponseCode {
  OK = 0,
  BadRequest = 1,
  Unauthorized = 2,
  ProtocolMismatch = 3,
  NotInitialized = 4,
  Initializing = 5,
  Deinitiazing = 6,
  Standby = 7,
  Failed = 8
}

struct RequestHeader {
  1: string apiKey,
  2: string protocolVersion
}

struct ResponseHeader {
  1: ResponseCode code,
  2: string reason,
  3: string data
}

exception RaltatoSparkException {
  1: string ExceptionClass,
  2: string ExceptionMessage
}

struct SparkDriverError {
  1: string error,
  2: string stackTrace
}

struct GenericRequest { 1: RequestHeader header }
struct GenericResponse { 1: ResponseHeader header }
struct TestConnectionRequest { 1: RequestHeader header }
struct TestConnectionResponse { 1: ResponseHeader header }

struct SparkSchedulerPoolConf {
  1: string name,
  2: string mode,
  3: optional i32 weight,
  4: optional i32 minShare
}

struct SparkSchedulerPoolList { 1: list<SparkSchedulerPoolConf> pools }

struct InitializeSparkRequest {
  1: RequestHeader header,
  2: map<string, string> parameters,
  3: SparkSchedulerPoolList schedulerPools,
  4: map<string, string> hiveSiteOverrides
}

struct CheckVersionResponse {
  1: ResponseHeader header,
  2: string applicationName,
  3: string jarName,
  4: string version,
  5: string dialect
}

struct OpenReversePortHelloMessage {
  1: binary sharedKey,
  2: string clusterId,
  3: string raltatoInstanceId,
  4: string jobId,
  5: string channelId
}

struct OpenReversePortHelloMessageResponse {
  1: string status,
  2: string errorMessage
}

struct OpenReverseConnectionRequest {
  1: RequestHeader header,
  2: string raltatoHost,
  3: i32 raltatoReversePort,
  4: OpenReversePortHelloMessage helloMessage
}

struct OpenReverseConnectionResponse {
  1: ResponseHeader header,
  2: bool success,
  3: string errorMessage
}

struct RaltatoConnectionDetails {
  1: string hostName,
  2: i32 port,
  3: string initialCatalog,
  4: string username,
  5: string password
}

struct VirtualFolderSchema {
  1: string schemaName,
  2: string path,
  3: string sourcePlatform,
  4: string containerName,
  5: string accountName,
  6: string accessKey,
  7: string secretKey,
  8: string regionEndpoint,
  9: string encryptionAlgorithm,
  10: string encryptionKey,
  11: string fileFormat,
  12: bool hasHeader,
  13: string fieldSeparator,
  14: bool foldersAsTables
}

struct SparkFieldSchema {
  1: string fieldName,
  2: string fieldType,
  3: bool isNullable,
  4: i64 length,
  5: i32 precision,
  6: i32 scale
}

struct TableTypeJdbcToRaltato {}
struct TableTypeSparkView { 1: string viewSparkSql }
struct TableTypeFileOrDirectory {
  1: string filePath,
  2: VirtualFolderSchema folder
}
struct TableTypeSparkTable {}

union SparkTableType {
  1: TableTypeJdbcToRaltato jdbcToRaltato,
  2: TableTypeSparkView sparkView,
  3: TableTypeFileOrDirectory fileTable,
  4: TableTypeSparkTable sparkTable
}

struct RandomRepartitioning { 1: i32 partitionCount }
struct LinearPartitioning {
  1: string column,
  2: i64 minValue,
  3: i64 maxValue,
  4: i32 partitionCount
}
struct PredicatesPartitioning { 1: list<string> sparkSQLPredicates }
struct ColumnsPartitioningConfiguration { 1: list<string> columns }

struct PartitioningConfiguration {
  1: optional RandomRepartitioning randomRepartitioning,
  2: optional LinearPartitioning linear,
  3: optional PredicatesPartitioning predicates,
  4: optional ColumnsPartitioningConfiguration columns
}

struct SparkTableSchema {
  1: i32 tableId,
  2: i32 version,
  3: string sparkRegisteredTableName,
  4: string raltatoVirtualTableName,
  5: bool cached,
  6: i64 tableSizeBytes,
  7: list<SparkFieldSchema> columns,
  8: SparkTableType tableType,
  9: PartitioningConfiguration partitioningConfiguration
}

struct SqlRequestMetadata {
  1: RaltatoConnectionDetails connectionDetails,
  2: list<SparkTableSchema> tables,
  3: list<VirtualFolderSchema> filestoreSchemas
}

struct UpdateMetadataRequest {
  1: RequestHeader header,
  2: RaltatoConnectionDetails connectionDetails,
  3: list<SparkTableSchema> tables
}

struct AddJdbcTableAction {
  1: SparkTableSchema table,
  2: RaltatoConnectionDetails connectionDetails
}
struct AddSqlViewAction { 1: SparkTableSchema view }
struct CacheTableAction { 1: i32 tableId, 2: string tableName }
struct UncacheTableAction { 1: i32 tableId, 2: string tableName }
struct RefreshCachedTableAction { 1: i32 tableId, 2: string tableName }
struct RemoveTableRegistrationAction { 1: i32 tableId, 2: string tableName }
struct AddVirtualFileFolderAction { 1: VirtualFolderSchema folderSchema }
struct RemoveVirtualFileFolderAction { 1: string schemaName }

// src/main/java holds the project's own Java for this union; the build drops the generated copy.
union MetadataChangeAction {
  1: AddJdbcTableAction addJdbcTableAction,
  2: CacheTableAction cacheTableAction,
  3: UncacheTableAction uncacheTableAction,
  4: RefreshCachedTableAction refreshCachedTableAction,
  5: RemoveTableRegistrationAction removeTableRegistrationAction,
  6: AddSqlViewAction addSqlViewAction,
  7: AddVirtualFileFolderAction addVirtualFileFolderAction,
  8: RemoveVirtualFileFolderAction removeVirtualFileFolderAction
}

struct MetadataChangeActionResponse {
  1: bool success,
  2: optional MetadataChangeAction action,
  3: optional SparkDriverError error
}

struct ExecuteMetadataActionsRequest {
  1: RequestHeader header,
  2: list<MetadataChangeAction> actions
}

struct ExecuteMetadataActionsResponse {
  1: ResponseHeader header,
  2: list<MetadataChangeActionResponse> actionResponses
}

struct SparkResultSetSchema {
  1: list<SparkFieldSchema> schema,
  2: i32 columnCount
}

struct RunSqlRequest {
  1: RequestHeader header,
  2: string sql,
  3: string jobGroupId,
  4: SqlRequestMetadata metadata,
  5: string schedulerPoolName,
  6: optional i32 shufflingPartitions,
  7: bool throwOverflowException
}

struct RunSqlPartialRequest {
  1: RequestHeader header,
  2: string sql,
  3: string jobGroupId,
  4: SqlRequestMetadata metadata,
  5: string schedulerPoolName,
  6: optional i32 shufflingPartitions,
  7: bool throwOverflowException,
  8: i32 batchSizeBytes
}

struct RunSqlResponseBinary {
  1: ResponseHeader header,
  2: SparkResultSetSchema schema,
  3: binary rows
}

struct RunSqlPartialResponseBinary {
  1: ResponseHeader header,
  2: string jobGroupId,
  3: SparkResultSetSchema schema,
  4: binary rows,
  5: bool hasNext
}

struct RunSqlContinueRequest { 1: RequestHeader header, 2: string jobGroupId }
struct RunSqlCancelRequest { 1: RequestHeader header, 2: string jobGroupId }
struct RunSqlCancelResponse { 1: ResponseHeader header, 2: string jobGroupId }

struct ShowTablesQuery { 1: string dbName, 2: string tableName }

struct ShowTablesRequest {
  1: RequestHeader header,
  2: SqlRequestMetadata metadata,
  3: ShowTablesQuery filter,
  4: optional bool listOnlyFileStores
}

struct ShowTablesTableRow { 1: string tableName, 2: bool isTemporary }
struct ShowTablesDbRow { 1: string dbName, 2: list<ShowTablesTableRow> tables }
struct ShowTablesResponse { 1: ResponseHeader header, 2: list<ShowTablesDbRow> databases }

struct ShowDatabasesRequest { 1: RequestHeader header }
struct ShowDatabasesRow { 1: string dbName }
struct ShowDatabasesResponse { 1: ResponseHeader header, 2: list<ShowDatabasesRow> rows }

struct LoadTableSchemaRequest {
  1: RequestHeader header,
  2: string fullTableName,
  3: SqlRequestMetadata metadata
}

struct LoadTableSchemaResponse {
  1: ResponseHeader header,
  2: SparkTableSchema tableSchema
}

service RunSqlService {
  TestConnectionResponse testConnection(1: TestConnectionRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse initializeSpark(1: InitializeSparkRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse releaseSpark(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse becomeActive(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse becomeStandby(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  CheckVersionResponse checkVersion(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse exit(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  OpenReverseConnectionResponse openReversePort(1: OpenReverseConnectionRequest request) throws (1: RaltatoSparkException ex),
  GenericResponse closeReversePort(1: GenericRequest request) throws (1: RaltatoSparkException ex),
  ExecuteMetadataActionsResponse updateMetadata(1: UpdateMetadataRequest request) throws (1: RaltatoSparkException ex),
  ExecuteMetadataActionsResponse resetMetadata(1: UpdateMetadataRequest request) throws (1: RaltatoSparkException ex),
  ExecuteMetadataActionsResponse executeMetadataChangeActions(1: ExecuteMetadataActionsRequest request) throws (1: RaltatoSparkException ex),
  RunSqlCancelResponse cancelExecuteSql(1: RunSqlCancelRequest request) throws (1: RaltatoSparkException ex),
  RunSqlPartialResponseBinary continueExecuteSqlBinary(1: RunSqlContinueRequest request) throws (1: RaltatoSparkException ex),
  RunSqlResponseBinary executeSqlBinary(1: RunSqlRequest request) throws (1: RaltatoSparkException ex),
  RunSqlPartialResponseBinary executeSqlPartialBinary(1: RunSqlPartialRequest request) throws (1: RaltatoSparkException ex),
  ShowTablesResponse showTables(1: ShowTablesRequest request) throws (1: RaltatoSparkException ex),
  ShowDatabasesResponse showDatabases(1: ShowDatabasesRequest request) throws (1: RaltatoSparkException ex),
  LoadTableSchemaResponse loadTableSchema(1: LoadTableSchemaRequest request) throws (1: RaltatoSparkException ex)
}
