/*
 * Holds at most one of eight metadata change actions as a Thrift union and moves it to and from
 * Thrift protocols. Callers build an instance through a static factory or a typed setter, and each
 * of these records which field is set together with its value. The inherited TUnion machinery then
 * encodes that pair, calling back into the per-field read and write hooks here for the nested
 * action struct. The nested _Fields enum maps between wire field ids 1 to 8, field names and
 * constants, and the static metadata map describes each field for reflective lookups. Java
 * serialization goes through the same Thrift encoding, using the compact protocol.
 */
package com.raltato.spark.driver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TUnion;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Union state lives in the inherited setField_ and value_ pair. Every method here assumes value_
 * is an instance of the action class that matches setField_; the setters, factories and checkType
 * keep that true.
 */
public class MetadataChangeAction extends TUnion<MetadataChangeAction, MetadataChangeAction._Fields> {
  /**
   * Struct descriptor returned by getStructDesc; its name is the struct name used when the union
   * is written.
   */
  private static final TStruct STRUCT_DESC = new TStruct("MetadataChangeAction");
  /**
   * Each descriptor pairs a field name with wire type STRUCT and the same id that _Fields uses.
   * getFieldDesc returns these for field headers, and the standard-scheme reader compares an
   * incoming header's type against them.
   */
  private static final TField ADD_JDBC_TABLE_ACTION_FIELD_DESC = new TField("addJdbcTableAction", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final TField CACHE_TABLE_ACTION_FIELD_DESC = new TField("cacheTableAction", org.apache.thrift.protocol.TType.STRUCT, (short)2);
  private static final TField UNCACHE_TABLE_ACTION_FIELD_DESC = new TField("uncacheTableAction", org.apache.thrift.protocol.TType.STRUCT, (short)3);
  private static final TField REFRESH_CACHED_TABLE_ACTION_FIELD_DESC = new TField("refreshCachedTableAction", org.apache.thrift.protocol.TType.STRUCT, (short)4);
  private static final TField REMOVE_TABLE_REGISTRATION_ACTION_FIELD_DESC = new TField("removeTableRegistrationAction", org.apache.thrift.protocol.TType.STRUCT, (short)5);
  private static final TField ADD_SQL_VIEW_ACTION_FIELD_DESC = new TField("addSqlViewAction", org.apache.thrift.protocol.TType.STRUCT, (short)6);
  private static final TField ADD_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC = new TField("addVirtualFileFolderAction", org.apache.thrift.protocol.TType.STRUCT, (short)7);
  private static final TField REMOVE_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC = new TField("removeVirtualFileFolderAction", org.apache.thrift.protocol.TType.STRUCT, (short)8);

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    /**
     * These short ids must stay in step with the descriptors above and with the cases in
     * findByThriftId, since binary encodings identify fields by id, not by name.
     */
    ADD_JDBC_TABLE_ACTION((short)1, "addJdbcTableAction"),
    CACHE_TABLE_ACTION((short)2, "cacheTableAction"),
    UNCACHE_TABLE_ACTION((short)3, "uncacheTableAction"),
    REFRESH_CACHED_TABLE_ACTION((short)4, "refreshCachedTableAction"),
    REMOVE_TABLE_REGISTRATION_ACTION((short)5, "removeTableRegistrationAction"),
    ADD_SQL_VIEW_ACTION((short)6, "addSqlViewAction"),
    ADD_VIRTUAL_FILE_FOLDER_ACTION((short)7, "addVirtualFileFolderAction"),
    REMOVE_VIRTUAL_FILE_FOLDER_ACTION((short)8, "removeVirtualFileFolderAction");

    /**
     * Name-to-constant index behind findByName. It is filled once when the enum class initialises
     * and is only read afterwards.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Keys are the wire field names rather than the constant names. So
      // findByName("cacheTableAction") yields CACHE_TABLE_ACTION, while "CACHE_TABLE_ACTION"
      // yields null.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Explicit switch over the eight known ids. Any other id, such as 0 or 9, returns null,
      // which lets the standard-scheme reader skip that field instead of failing.
      switch(fieldId) {
        case 1: // ADD_JDBC_TABLE_ACTION
          return ADD_JDBC_TABLE_ACTION;
        case 2: // CACHE_TABLE_ACTION
          return CACHE_TABLE_ACTION;
        case 3: // UNCACHE_TABLE_ACTION
          return UNCACHE_TABLE_ACTION;
        case 4: // REFRESH_CACHED_TABLE_ACTION
          return REFRESH_CACHED_TABLE_ACTION;
        case 5: // REMOVE_TABLE_REGISTRATION_ACTION
          return REMOVE_TABLE_REGISTRATION_ACTION;
        case 6: // ADD_SQL_VIEW_ACTION
          return ADD_SQL_VIEW_ACTION;
        case 7: // ADD_VIRTUAL_FILE_FOLDER_ACTION
          return ADD_VIRTUAL_FILE_FOLDER_ACTION;
        case 8: // REMOVE_VIRTUAL_FILE_FOLDER_ACTION
          return REMOVE_VIRTUAL_FILE_FOLDER_ACTION;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Used where an id must be valid. findByThriftIdOrThrow(9) throws IllegalArgumentException
      // with the message "Field 9 doesn't exist!", while ids 1 to 8 return their constants.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Returns null for any name not among the eight wire field names.
      return byName.get(name);
    }

    /**
     * Per-constant data fixed at enum creation and returned by getThriftFieldId and getFieldName;
     * hashCode below reads the id.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Per-field metadata keyed by _Fields. Every field has DEFAULT requirement and is typed as a
   * struct of its action class, and the map is read-only once the class has initialised.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap iterates in declaration order, which here is also id order 1 to 8.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ADD_JDBC_TABLE_ACTION, new FieldMetaData("addJdbcTableAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AddJdbcTableAction.class)));
    tmpMap.put(_Fields.CACHE_TABLE_ACTION, new FieldMetaData("cacheTableAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, CacheTableAction.class)));
    tmpMap.put(_Fields.UNCACHE_TABLE_ACTION, new FieldMetaData("uncacheTableAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, UncacheTableAction.class)));
    tmpMap.put(_Fields.REFRESH_CACHED_TABLE_ACTION, new FieldMetaData("refreshCachedTableAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RefreshCachedTableAction.class)));
    tmpMap.put(_Fields.REMOVE_TABLE_REGISTRATION_ACTION, new FieldMetaData("removeTableRegistrationAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RemoveTableRegistrationAction.class)));
    tmpMap.put(_Fields.ADD_SQL_VIEW_ACTION, new FieldMetaData("addSqlViewAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AddSqlViewAction.class)));
    tmpMap.put(_Fields.ADD_VIRTUAL_FILE_FOLDER_ACTION, new FieldMetaData("addVirtualFileFolderAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, AddVirtualFileFolderAction.class)));
    tmpMap.put(_Fields.REMOVE_VIRTUAL_FILE_FOLDER_ACTION, new FieldMetaData("removeVirtualFileFolderAction", org.apache.thrift.TFieldRequirementType.DEFAULT,
        new StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RemoveVirtualFileFolderAction.class)));
    // Wrapped as unmodifiable so callers cannot alter the shared static metadata.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map in Thrift's global FieldMetaData registry, so
    // FieldMetaData.getStructMetaDataMap(MetadataChangeAction.class) can return it.
    FieldMetaData.addStructMetaDataMap(MetadataChangeAction.class, metaDataMap);
  }

  /**
   * Creates a union with no field set; every isSet method returns false until a setter runs.
   */
  public MetadataChangeAction() {
    super();
  }

  /**
   * Sets the given field through the inherited generic path, which runs checkType. A value of the
   * wrong class is therefore rejected with ClassCastException.
   */
  public MetadataChangeAction(_Fields setField, Object value) {
    super(setField, value);
  }

  /**
   * Takes the other union's set field and value through the inherited copy constructor; deepCopy
   * relies on it.
   */
  public MetadataChangeAction(MetadataChangeAction other) {
    super(other);
  }
  /**
   * Returns a new instance built by the copy constructor, so the result holds the same field as
   * this one.
   */
  public MetadataChangeAction deepCopy() {
    return new MetadataChangeAction(this);
  }

  /**
   * The static factories are the shortest way to build a populated union. Each one creates an
   * empty instance and calls the matching typed setter, so a null argument throws
   * NullPointerException before anything is returned. The seven factories below follow the same
   * pattern.
   */
  public static MetadataChangeAction addJdbcTableAction(AddJdbcTableAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setAddJdbcTableAction(value);
    return x;
  }

  public static MetadataChangeAction cacheTableAction(CacheTableAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setCacheTableAction(value);
    return x;
  }

  public static MetadataChangeAction uncacheTableAction(UncacheTableAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setUncacheTableAction(value);
    return x;
  }

  public static MetadataChangeAction refreshCachedTableAction(RefreshCachedTableAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setRefreshCachedTableAction(value);
    return x;
  }

  public static MetadataChangeAction removeTableRegistrationAction(RemoveTableRegistrationAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setRemoveTableRegistrationAction(value);
    return x;
  }

  public static MetadataChangeAction addSqlViewAction(AddSqlViewAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setAddSqlViewAction(value);
    return x;
  }

  public static MetadataChangeAction addVirtualFileFolderAction(AddVirtualFileFolderAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setAddVirtualFileFolderAction(value);
    return x;
  }

  public static MetadataChangeAction removeVirtualFileFolderAction(RemoveVirtualFileFolderAction value) {
    MetadataChangeAction x = new MetadataChangeAction();
    x.setRemoveVirtualFileFolderAction(value);
    return x;
  }


  @Override
  protected void checkType(_Fields setField, Object value) throws ClassCastException {
    // Checks that the runtime class of value matches the action class declared for setField. For
    // example, CACHE_TABLE_ACTION paired with an AddSqlViewAction throws ClassCastException naming
    // both types. A matching value reaches break and the method returns normally.
    switch (setField) {
      case ADD_JDBC_TABLE_ACTION:
        if (value instanceof AddJdbcTableAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type AddJdbcTableAction for field 'addJdbcTableAction', but got " + value.getClass().getSimpleName());
      case CACHE_TABLE_ACTION:
        if (value instanceof CacheTableAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type CacheTableAction for field 'cacheTableAction', but got " + value.getClass().getSimpleName());
      case UNCACHE_TABLE_ACTION:
        if (value instanceof UncacheTableAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type UncacheTableAction for field 'uncacheTableAction', but got " + value.getClass().getSimpleName());
      case REFRESH_CACHED_TABLE_ACTION:
        if (value instanceof RefreshCachedTableAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type RefreshCachedTableAction for field 'refreshCachedTableAction', but got " + value.getClass().getSimpleName());
      case REMOVE_TABLE_REGISTRATION_ACTION:
        if (value instanceof RemoveTableRegistrationAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type RemoveTableRegistrationAction for field 'removeTableRegistrationAction', but got " + value.getClass().getSimpleName());
      case ADD_SQL_VIEW_ACTION:
        if (value instanceof AddSqlViewAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type AddSqlViewAction for field 'addSqlViewAction', but got " + value.getClass().getSimpleName());
      case ADD_VIRTUAL_FILE_FOLDER_ACTION:
        if (value instanceof AddVirtualFileFolderAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type AddVirtualFileFolderAction for field 'addVirtualFileFolderAction', but got " + value.getClass().getSimpleName());
      case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
        if (value instanceof RemoveVirtualFileFolderAction) {
          break;
        }
        throw new ClassCastException("Was expecting value of type RemoveVirtualFileFolderAction for field 'removeVirtualFileFolderAction', but got " + value.getClass().getSimpleName());
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
    // Standard-scheme hook. The field header has already been read, so field carries the id and
    // wire type, and the id selects the action class. An id that findByThriftId does not know
    // yields null and takes the else branch at the bottom.
    _Fields setField = _Fields.findByThriftId(field.id);
    if (setField != null) {
      switch (setField) {
        case ADD_JDBC_TABLE_ACTION:
          // Only a header typed STRUCT is decoded. The fresh action then consumes its own encoded
          // fields from the same protocol, and the object is returned for the union to hold.
          if (field.type == ADD_JDBC_TABLE_ACTION_FIELD_DESC.type) {
            AddJdbcTableAction addJdbcTableAction;
            addJdbcTableAction = new AddJdbcTableAction();
            addJdbcTableAction.read(iprot);
            return addJdbcTableAction;
          } else {
            // A known id with the wrong wire type is skipped according to that type, so the stream
            // stays aligned for whatever follows. The null return signals that no value was read.
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case CACHE_TABLE_ACTION:
          if (field.type == CACHE_TABLE_ACTION_FIELD_DESC.type) {
            CacheTableAction cacheTableAction;
            cacheTableAction = new CacheTableAction();
            cacheTableAction.read(iprot);
            return cacheTableAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case UNCACHE_TABLE_ACTION:
          if (field.type == UNCACHE_TABLE_ACTION_FIELD_DESC.type) {
            UncacheTableAction uncacheTableAction;
            uncacheTableAction = new UncacheTableAction();
            uncacheTableAction.read(iprot);
            return uncacheTableAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case REFRESH_CACHED_TABLE_ACTION:
          if (field.type == REFRESH_CACHED_TABLE_ACTION_FIELD_DESC.type) {
            RefreshCachedTableAction refreshCachedTableAction;
            refreshCachedTableAction = new RefreshCachedTableAction();
            refreshCachedTableAction.read(iprot);
            return refreshCachedTableAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case REMOVE_TABLE_REGISTRATION_ACTION:
          if (field.type == REMOVE_TABLE_REGISTRATION_ACTION_FIELD_DESC.type) {
            RemoveTableRegistrationAction removeTableRegistrationAction;
            removeTableRegistrationAction = new RemoveTableRegistrationAction();
            removeTableRegistrationAction.read(iprot);
            return removeTableRegistrationAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case ADD_SQL_VIEW_ACTION:
          if (field.type == ADD_SQL_VIEW_ACTION_FIELD_DESC.type) {
            AddSqlViewAction addSqlViewAction;
            addSqlViewAction = new AddSqlViewAction();
            addSqlViewAction.read(iprot);
            return addSqlViewAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case ADD_VIRTUAL_FILE_FOLDER_ACTION:
          if (field.type == ADD_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC.type) {
            AddVirtualFileFolderAction addVirtualFileFolderAction;
            addVirtualFileFolderAction = new AddVirtualFileFolderAction();
            addVirtualFileFolderAction.read(iprot);
            return addVirtualFileFolderAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
          if (field.type == REMOVE_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC.type) {
            RemoveVirtualFileFolderAction removeVirtualFileFolderAction;
            removeVirtualFileFolderAction = new RemoveVirtualFileFolderAction();
            removeVirtualFileFolderAction.read(iprot);
            return removeVirtualFileFolderAction;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        default:
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // An unknown id is skipped the same way, using the header's type. For id 9 typed STRUCT, for
      // example, the whole nested struct is consumed and null is returned.
      TProtocolUtil.skip(iprot, field.type);
      return null;
    }
  }

  @Override
  protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
    // Writes only the nested action; the field header comes from getFieldDesc for the same
    // setField_. Each cast relies on setField_ and value_ agreeing.
    switch (setField_) {
      case ADD_JDBC_TABLE_ACTION:
        AddJdbcTableAction addJdbcTableAction = (AddJdbcTableAction)value_;
        addJdbcTableAction.write(oprot);
        return;
      case CACHE_TABLE_ACTION:
        CacheTableAction cacheTableAction = (CacheTableAction)value_;
        cacheTableAction.write(oprot);
        return;
      case UNCACHE_TABLE_ACTION:
        UncacheTableAction uncacheTableAction = (UncacheTableAction)value_;
        uncacheTableAction.write(oprot);
        return;
      case REFRESH_CACHED_TABLE_ACTION:
        RefreshCachedTableAction refreshCachedTableAction = (RefreshCachedTableAction)value_;
        refreshCachedTableAction.write(oprot);
        return;
      case REMOVE_TABLE_REGISTRATION_ACTION:
        RemoveTableRegistrationAction removeTableRegistrationAction = (RemoveTableRegistrationAction)value_;
        removeTableRegistrationAction.write(oprot);
        return;
      case ADD_SQL_VIEW_ACTION:
        AddSqlViewAction addSqlViewAction = (AddSqlViewAction)value_;
        addSqlViewAction.write(oprot);
        return;
      case ADD_VIRTUAL_FILE_FOLDER_ACTION:
        AddVirtualFileFolderAction addVirtualFileFolderAction = (AddVirtualFileFolderAction)value_;
        addVirtualFileFolderAction.write(oprot);
        return;
      case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
        RemoveVirtualFileFolderAction removeVirtualFileFolderAction = (RemoveVirtualFileFolderAction)value_;
        removeVirtualFileFolderAction.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
    // Tuple-scheme hook. Only a field id arrives here, with no wire type, so the value is always
    // decoded as the action class that the id selects and no type check is possible.
    _Fields setField = _Fields.findByThriftId(fieldID);
    if (setField != null) {
      switch (setField) {
        case ADD_JDBC_TABLE_ACTION:
          AddJdbcTableAction addJdbcTableAction;
          addJdbcTableAction = new AddJdbcTableAction();
          // Each branch builds a fresh action and lets it read its own fields from the protocol.
          addJdbcTableAction.read(iprot);
          return addJdbcTableAction;
        case CACHE_TABLE_ACTION:
          CacheTableAction cacheTableAction;
          cacheTableAction = new CacheTableAction();
          cacheTableAction.read(iprot);
          return cacheTableAction;
        case UNCACHE_TABLE_ACTION:
          UncacheTableAction uncacheTableAction;
          uncacheTableAction = new UncacheTableAction();
          uncacheTableAction.read(iprot);
          return uncacheTableAction;
        case REFRESH_CACHED_TABLE_ACTION:
          RefreshCachedTableAction refreshCachedTableAction;
          refreshCachedTableAction = new RefreshCachedTableAction();
          refreshCachedTableAction.read(iprot);
          return refreshCachedTableAction;
        case REMOVE_TABLE_REGISTRATION_ACTION:
          RemoveTableRegistrationAction removeTableRegistrationAction;
          removeTableRegistrationAction = new RemoveTableRegistrationAction();
          removeTableRegistrationAction.read(iprot);
          return removeTableRegistrationAction;
        case ADD_SQL_VIEW_ACTION:
          AddSqlViewAction addSqlViewAction;
          addSqlViewAction = new AddSqlViewAction();
          addSqlViewAction.read(iprot);
          return addSqlViewAction;
        case ADD_VIRTUAL_FILE_FOLDER_ACTION:
          AddVirtualFileFolderAction addVirtualFileFolderAction;
          addVirtualFileFolderAction = new AddVirtualFileFolderAction();
          addVirtualFileFolderAction.read(iprot);
          return addVirtualFileFolderAction;
        case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
          RemoveVirtualFileFolderAction removeVirtualFileFolderAction;
          removeVirtualFileFolderAction = new RemoveVirtualFileFolderAction();
          removeVirtualFileFolderAction.read(iprot);
          return removeVirtualFileFolderAction;
        default:
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      // Without a wire type an unknown field cannot be passed to TProtocolUtil.skip. An id outside
      // 1 to 8 therefore aborts the read with TProtocolException instead of returning null as the
      // standard scheme does.
      throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }
  }

  @Override
  protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
    // Same per-field dispatch as the standard writer: the held action writes itself, and the field
    // id is not written here.
    switch (setField_) {
      case ADD_JDBC_TABLE_ACTION:
        AddJdbcTableAction addJdbcTableAction = (AddJdbcTableAction)value_;
        addJdbcTableAction.write(oprot);
        return;
      case CACHE_TABLE_ACTION:
        CacheTableAction cacheTableAction = (CacheTableAction)value_;
        cacheTableAction.write(oprot);
        return;
      case UNCACHE_TABLE_ACTION:
        UncacheTableAction uncacheTableAction = (UncacheTableAction)value_;
        uncacheTableAction.write(oprot);
        return;
      case REFRESH_CACHED_TABLE_ACTION:
        RefreshCachedTableAction refreshCachedTableAction = (RefreshCachedTableAction)value_;
        refreshCachedTableAction.write(oprot);
        return;
      case REMOVE_TABLE_REGISTRATION_ACTION:
        RemoveTableRegistrationAction removeTableRegistrationAction = (RemoveTableRegistrationAction)value_;
        removeTableRegistrationAction.write(oprot);
        return;
      case ADD_SQL_VIEW_ACTION:
        AddSqlViewAction addSqlViewAction = (AddSqlViewAction)value_;
        addSqlViewAction.write(oprot);
        return;
      case ADD_VIRTUAL_FILE_FOLDER_ACTION:
        AddVirtualFileFolderAction addVirtualFileFolderAction = (AddVirtualFileFolderAction)value_;
        addVirtualFileFolderAction.write(oprot);
        return;
      case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
        RemoveVirtualFileFolderAction removeVirtualFileFolderAction = (RemoveVirtualFileFolderAction)value_;
        removeVirtualFileFolderAction.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected TField getFieldDesc(_Fields setField) {
    // Maps a field constant to its wire descriptor. The typed getters also call it to put the
    // current field's name into their error message.
    switch (setField) {
      case ADD_JDBC_TABLE_ACTION:
        return ADD_JDBC_TABLE_ACTION_FIELD_DESC;
      case CACHE_TABLE_ACTION:
        return CACHE_TABLE_ACTION_FIELD_DESC;
      case UNCACHE_TABLE_ACTION:
        return UNCACHE_TABLE_ACTION_FIELD_DESC;
      case REFRESH_CACHED_TABLE_ACTION:
        return REFRESH_CACHED_TABLE_ACTION_FIELD_DESC;
      case REMOVE_TABLE_REGISTRATION_ACTION:
        return REMOVE_TABLE_REGISTRATION_ACTION_FIELD_DESC;
      case ADD_SQL_VIEW_ACTION:
        return ADD_SQL_VIEW_ACTION_FIELD_DESC;
      case ADD_VIRTUAL_FILE_FOLDER_ACTION:
        return ADD_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC;
      case REMOVE_VIRTUAL_FILE_FOLDER_ACTION:
        return REMOVE_VIRTUAL_FILE_FOLDER_ACTION_FIELD_DESC;
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected TStruct getStructDesc() {
    // The same descriptor is shared by every instance.
    return STRUCT_DESC;
  }

  @Override
  protected _Fields enumForId(short id) {
    // Strict lookup used by the base class: an id outside 1 to 8 throws IllegalArgumentException
    // rather than producing a null field.
    return _Fields.findByThriftIdOrThrow(id);
  }

  public _Fields fieldForId(int fieldId) {
    // Lenient public lookup: unlike enumForId, an unknown id returns null.
    return _Fields.findByThriftId(fieldId);
  }


  public AddJdbcTableAction getAddJdbcTableAction() {
    // A typed getter returns only when its own field is the one currently set, and throws
    // otherwise. The check compares enum constants by identity, which is exact for enums.
    if (getSetField() == _Fields.ADD_JDBC_TABLE_ACTION) {
      return (AddJdbcTableAction)getFieldValue();
    } else {
      // The message names the field that is actually held. Calling this getter on a union holding
      // a CacheTableAction, for example, reports 'cacheTableAction'.
      throw new RuntimeException("Cannot get field 'addJdbcTableAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setAddJdbcTableAction(AddJdbcTableAction value) {
    // Null is rejected up front, so value_ is never null while a field is set through these
    // setters.
    if (value == null) throw new NullPointerException();
    // Assigning setField_ and value_ directly bypasses checkType, because the parameter's static
    // type already guarantees they match. Setting a field replaces whatever field and value were
    // held before.
    setField_ = _Fields.ADD_JDBC_TABLE_ACTION;
    value_ = value;
  }

  public CacheTableAction getCacheTableAction() {
    if (getSetField() == _Fields.CACHE_TABLE_ACTION) {
      return (CacheTableAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'cacheTableAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setCacheTableAction(CacheTableAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.CACHE_TABLE_ACTION;
    value_ = value;
  }

  public UncacheTableAction getUncacheTableAction() {
    if (getSetField() == _Fields.UNCACHE_TABLE_ACTION) {
      return (UncacheTableAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'uncacheTableAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setUncacheTableAction(UncacheTableAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.UNCACHE_TABLE_ACTION;
    value_ = value;
  }

  public RefreshCachedTableAction getRefreshCachedTableAction() {
    if (getSetField() == _Fields.REFRESH_CACHED_TABLE_ACTION) {
      return (RefreshCachedTableAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'refreshCachedTableAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setRefreshCachedTableAction(RefreshCachedTableAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.REFRESH_CACHED_TABLE_ACTION;
    value_ = value;
  }

  public RemoveTableRegistrationAction getRemoveTableRegistrationAction() {
    if (getSetField() == _Fields.REMOVE_TABLE_REGISTRATION_ACTION) {
      return (RemoveTableRegistrationAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'removeTableRegistrationAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setRemoveTableRegistrationAction(RemoveTableRegistrationAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.REMOVE_TABLE_REGISTRATION_ACTION;
    value_ = value;
  }

  public AddSqlViewAction getAddSqlViewAction() {
    if (getSetField() == _Fields.ADD_SQL_VIEW_ACTION) {
      return (AddSqlViewAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'addSqlViewAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setAddSqlViewAction(AddSqlViewAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.ADD_SQL_VIEW_ACTION;
    value_ = value;
  }

  public AddVirtualFileFolderAction getAddVirtualFileFolderAction() {
    if (getSetField() == _Fields.ADD_VIRTUAL_FILE_FOLDER_ACTION) {
      return (AddVirtualFileFolderAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'addVirtualFileFolderAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setAddVirtualFileFolderAction(AddVirtualFileFolderAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.ADD_VIRTUAL_FILE_FOLDER_ACTION;
    value_ = value;
  }

  public RemoveVirtualFileFolderAction getRemoveVirtualFileFolderAction() {
    if (getSetField() == _Fields.REMOVE_VIRTUAL_FILE_FOLDER_ACTION) {
      return (RemoveVirtualFileFolderAction)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'removeVirtualFileFolderAction' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setRemoveVirtualFileFolderAction(RemoveVirtualFileFolderAction value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.REMOVE_VIRTUAL_FILE_FOLDER_ACTION;
    value_ = value;
  }

  public boolean isSetAddJdbcTableAction() {
    // Each isSet method looks only at setField_. After any setter exactly one of them returns
    // true, and on a freshly built union none does.
    return setField_ == _Fields.ADD_JDBC_TABLE_ACTION;
  }


  public boolean isSetCacheTableAction() {
    return setField_ == _Fields.CACHE_TABLE_ACTION;
  }


  public boolean isSetUncacheTableAction() {
    return setField_ == _Fields.UNCACHE_TABLE_ACTION;
  }


  public boolean isSetRefreshCachedTableAction() {
    return setField_ == _Fields.REFRESH_CACHED_TABLE_ACTION;
  }


  public boolean isSetRemoveTableRegistrationAction() {
    return setField_ == _Fields.REMOVE_TABLE_REGISTRATION_ACTION;
  }


  public boolean isSetAddSqlViewAction() {
    return setField_ == _Fields.ADD_SQL_VIEW_ACTION;
  }


  public boolean isSetAddVirtualFileFolderAction() {
    return setField_ == _Fields.ADD_VIRTUAL_FILE_FOLDER_ACTION;
  }


  public boolean isSetRemoveVirtualFileFolderAction() {
    return setField_ == _Fields.REMOVE_VIRTUAL_FILE_FOLDER_ACTION;
  }


  public boolean equals(Object other) {
    // Anything that is not a MetadataChangeAction, including null, is unequal; otherwise the typed
    // overload decides.
    if (other instanceof MetadataChangeAction) {
      return equals((MetadataChangeAction)other);
    } else {
      return false;
    }
  }

  public boolean equals(MetadataChangeAction other) {
    // Two unions are equal when they hold the same field and the action class's equals reports
    // their values equal. A null other gives false.
    return other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue());
  }

  @Override
  public int compareTo(MetadataChangeAction other) {
    // Orders first by which field is set, comparing the enum constants by declaration order, which
    // here matches id order. A union holding CACHE_TABLE_ACTION (id 2) therefore sorts before one
    // holding ADD_SQL_VIEW_ACTION (id 6), whatever their values.
    int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
    if (lastComparison == 0) {
      // Values are compared only when both unions hold the same field, so the comparison sees two
      // instances of the same action class.
      return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
    }
    return lastComparison;
  }


  @Override
  public int hashCode() {
    // The hash is built from a list of the class name, the set field's id and the value. Equal
    // unions therefore add equal elements and hash alike, consistent with equals.
    List<Object> list = new ArrayList<Object>();
    list.add(this.getClass().getName());
    TFieldIdEnum setField = getSetField();
    // setField is null only for an empty union, which then hashes on the class name alone.
    if (setField != null) {
      list.add(setField.getThriftFieldId());
      Object value = getFieldValue();
      if (value instanceof TEnum) {
        list.add(((TEnum)getFieldValue()).getValue());
      } else {
        list.add(value);
      }
    }
    return list.hashCode();
  }
  /**
   * Java serialization goes through the Thrift compact protocol.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
	  // Java serialization writes the union with Thrift's compact protocol directly onto the
	  // object stream instead of using default field serialization. readObject must decode it with
	  // the same protocol.
	  try {
		 write(new TCompactProtocol(
		  new TIOStreamTransport(out)));
	  } catch (TException te) {
		  // Thrift failures are wrapped so callers see the IOException that Java serialization
		  // expects.
		  throw new IOException(te);
	  }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        // Decodes what writeObject produced, using the same compact protocol over the input
        // stream; a TException becomes an IOException.
        read(new TCompactProtocol(new TIOStreamTransport(in)));
      } catch (TException te) {
        throw new IOException(te);
      }
  }
}
