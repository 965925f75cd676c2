/*
 * Reads and writes the app's DynamoDB tables for families, users, posts (here called dynamics) and
 * their comments, and sends family notifications through the SNS helper reached from
 * mClientManager. Numeric ids come from genId, which atomically increments one counter row per
 * kind of id, and the constructor creates any missing table before the other methods are used.
 * Values the rest of the app needs, such as family names, keys, member lists, topic arns and the
 * user's queue details, are cached in mLocalData under AppKeys-built keys and read back by later
 * calls. putDynamicItem and putComment publish only when a topic arn for the family is already
 * cached, while createFamily and addUserToFamily subscribe with the queue details that
 * readFamilysOfUser caches. Most methods catch and log every exception and report failure as an
 * empty string, null, false or a callback value; destroy drops all references, and after it only
 * putDynamicItem and putComment check for the missing client.
 */
package com.belnovan.service.aws;

import android.content.Context;
import android.os.RemoteException;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeAction;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodb.model.BatchGetItemResult;
import com.amazonaws.services.dynamodb.model.BatchResponse;
import com.amazonaws.services.dynamodb.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodb.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.KeysAndAttributes;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.PutItemResult;
import com.amazonaws.services.dynamodb.model.PutRequest;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.QueryResult;
import com.amazonaws.services.dynamodb.model.ReturnValue;
import com.amazonaws.services.dynamodb.model.ScalarAttributeType;
import com.amazonaws.services.dynamodb.model.ScanRequest;
import com.amazonaws.services.dynamodb.model.ScanResult;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.amazonaws.services.dynamodb.model.UpdateItemResult;
import com.amazonaws.services.dynamodb.model.WriteRequest;
import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.model.message.FBMessage;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.util.FBLog;
import com.belnovan.util.StringUtils;
import com.belnovan.util.UtilFuncs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamoDbAdapter
{
    /**
     * Shared by every request method; destroy sets it to null, and apart from putDynamicItem and
     * putComment no method checks for that, so later calls end in a NullPointerException that most
     * of them catch and log.
     */
    private AmazonDynamoDBClient mDBClient;
    /**
     * Used only through sns(), for creating family topics, publishing messages and subscribing or
     * unsubscribing the user's queue.
     */
    private AmazonClientManager  mClientManager;
    /**
     * Key-value cache read with an empty-string default; a family's snsArn, name and key written
     * here by createFamily, addUserToFamily or readFamilyInfos are what putDynamicItem, putComment
     * and removeUserFromFamily rely on later.
     */
    private LocalData            mLocalData;
    /**
     * Needed only by addUserToFamily, to read the joined_family string resource for the
     * announcement post.
     */
    private Context              mContext;

    /**
     * Passed as the first argument of every FBLog.d call in this class.
     */
    private final boolean isLog = true;
    private final String  LOGTAG = DynamoDbAdapter.class
            .getSimpleName();

    // ----------------------- 可配置的参数 ---------------------------
    private final String  DYNAMIC_TABLE_NAME             = "dynamicDb";
    /**
     * Holds a second copy of public posts under a single hash value (isPublic), so
     * readPublicDynamics can page through all of them with one query instead of one per family.
     */
    private final String DYNAMIC_GUANGCHANG_TABLE_NAME = "guangChangDb";
    private final String  COMMENT_TABLE_NAME             = "commentDb";
    private final String  USER_TABLE_NAME                = "belnovanUserDb";
    private final String  FAMILY_INFO_TABLE              = "familyInfoDb";
    private final String  FAMILY_SIMPLE_INFO_TABLE   = "familySimpleInfoDb";
    /**
     * Each row of this table is one id counter, keyed by COUNTER_KEY with its current value in
     * COUNTER_VALUE, and is advanced only by genId.
     */
    private final String  COUNTER_TABLE                  = "counterDb";
    private final String  COUNTER_KEY                    = "counterKey";
    private final String  COUNTER_VALUE                  = "counterValue";
    /**
     * The three counter row keys used by genFamilyId, genDynamicId and genCommentId; each kind of
     * id has its own independent sequence.
     */
    private final String  FAMILYID_KEY                   = "familyId";
    private final String  DYNAMICID_KEY                  = "dynamicId";
    private final String  COMMENTID_KEY                  = "commentId";

    /**
     * Attribute names shared by the two family tables; in familyInfoDb FAMILY_ID is the hash key
     * and FAMILY_KEY the range key, so updates there must supply both, while familySimpleInfoDb is
     * keyed by FAMILY_ID alone.
     */
    public static final class FAMILY_INFO_COLUMNS
    {
        public static final String FAMILY_ID = "familyId";
        public static final String FAMILY_NAME = "familyName";
        public static final String MEMBERS = "members";
        public static final String ADMIN_USER_NAME = "adminUserName";
        public static final String MEMBERS_NICKNAME = "members_nickname";
        public static final String CREATE_TIME = "createTime";
        public static final String SNS_ARN = "snsArn";
        public static final String FAMILY_KEY = "familyKey";
    }


    /**
     * Besides storing its arguments, the constructor makes a listTables request and may issue
     * createTable requests before it returns; any failure there is only logged and the adapter is
     * still built.
     */
    public DynamoDbAdapter(AmazonDynamoDBClient dbClient,
                           LocalData localData,
                           AmazonClientManager clientManager,
                           Context context)
    {
        mDBClient = dbClient;
        mClientManager = clientManager;
        mLocalData = localData;
        mContext = context;
        createTables();
    }

    /**
     * After this call putDynamicItem and putComment return at once without invoking their
     * callbacks, and other methods fail on the null fields.
     */
    public void destroy()
    {
        mDBClient = null;
        mClientManager = null;
        mLocalData = null;
        mContext = null;
    }

    /**
     * Takes a new dynamic id from the counter, writes the post to dynamicDb and, when it is
     * public, also to guangChangDb in the same batch, reports the outcome to the callback, then on
     * success publishes a system_new_dynamic message to the family topic. If the client or item is
     * null nothing happens and the callback is not called; an exception thrown before
     * onPostExecute also leaves the callback uncalled, since the catch only logs.
     */
    public void putDynamicItem(DynamicItem dItem, IBooleanCallBack callBack) throws RemoteException
    {
        try
        {
            if (mDBClient == null || dItem == null)
            {
                return;
            }

            // genId returns the empty string when the counter update fails, and that value is set
            // on the item unchanged.
            String dynamicGid = genDynamicId();
            dItem.setDynamicId(dynamicGid);

            Map<String, List<WriteRequest>> wrMap = new HashMap<String, List<WriteRequest>>();
            BatchWriteItemRequest bwir = new BatchWriteItemRequest();
            // toAttributeMap is called after setDynamicId so the written map is built from the
            // item carrying its new id.
            Map<String, AttributeValue> map = dItem.toAttributeMap();
            PutRequest pr = new PutRequest().withItem(map);
            WriteRequest wr = new WriteRequest().withPutRequest(pr);
            List<WriteRequest> wrList = new ArrayList<WriteRequest>();
            wrList.add(wr);
            wrMap.put(DYNAMIC_TABLE_NAME, wrList);

            // Only posts marked PUBLIC are copied; a PRIVATE post, like the join announcement from
            // addUserToFamily, exists only in dynamicDb.
            if (dItem.getIsPulibc() == DynamicItem.PUBLIC)
            {
                // A second map is built from the item for the public table, so the request carries
                // one entry per table.
                pr = new PutRequest().withItem(dItem.toAttributeMap());
                wr = new WriteRequest().withPutRequest(pr);
                List<WriteRequest> wrList1 = new ArrayList<WriteRequest>();
                wrList1.add(wr);
                wrMap.put(DYNAMIC_GUANGCHANG_TABLE_NAME, wrList1);
            }

            // Both puts travel in one BatchWriteItem call, so the request has one table entry for
            // a private post and two for a public one.
            bwir.withRequestItems(wrMap);
            BatchWriteItemResult bwResult = mDBClient.batchWriteItem(bwir);
            boolean bret = false;

            // Success here means the result has at least one table in its responses map.
            if (bwResult != null && bwResult.getResponses() != null
                    && bwResult.getResponses().size() > 0)
            {
                bret = true;
            }
            // The callback runs before the SNS publish, so the caller learns the write result even
            // when publishing later throws and is logged.
            callBack.onPostExecute(bret);

            if (bret)
            {
                FBMessage msg = new FBMessage();
                msg.setType("system_new_dynamic");
                // The family name comes from the local cache and is the empty string when that
                // family was never cached.
                msg.setFamilyName(mLocalData.getString(AppKeys.genFamilyNameKey(
                        dItem
                                .getmFamilyId()), ""));
                msg.setFamilyId(dItem.getmFamilyId());
                msg.setDynamicId(dItem.getDynamicId());
                msg.setFromNickName(dItem.getmPublishName());
                msg.setFromId(dItem.getPublishId());
                msg.setUpdateTime(dItem.getUpdateTime());
                String snsArn = mLocalData.getString(AppKeys.genSnsArnKey(
                        dItem.getmFamilyId()), "");
                // With no cached arn for the family the post is stored but no notification is
                // sent.
                if (!"".equals(snsArn))
                {
                    mClientManager.sns().publishToTopic(snsArn, msg);
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Assigns a new comment id, stores the comment with putItem and, if that succeeded, adds one
     * to commentNum on the parent post; the callback then gets the put result and a
     * system_new_comment message goes to the family topic. None of this after the null check sits
     * inside a try, so exceptions from the callback or from publishing reach the caller. The
     * familyId argument is needed because the parent post's key and the topic arn are both looked
     * up by family.
     */
    public void putComment(Comment comment, IBooleanCallBack callBack, String familyId)
            throws RemoteException
    {
        if (mDBClient == null || comment == null)
        {
            return;
        }

        String commentId = genCommentId();
        comment.setCommentId(commentId);
        // putItem reports false both on an exception and when the result shows no consumed
        // capacity.
        boolean bret = putItem(comment.toAttributeMap(), COMMENT_TABLE_NAME);
        if (bret)
        {
            // the post counts its comments
            try
            {
                // ADD on a number attribute is applied on the server, so concurrent comments each
                // count; a post without commentNum gets 1, and one with commentNum 4 becomes 5.
                Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();
                map.put("commentNum", new AttributeValueUpdate().withAction(AttributeAction.ADD)
                        .withValue(new AttributeValue().withN("1")));
                // The key must match the dynamicDb schema: familyId is the hash key and the
                // comment's dynamic id is the range key dynamicGid.
                mDBClient.updateItem(new UpdateItemRequest().withTableName(DYNAMIC_TABLE_NAME)
                        .withKey(new Key(new AttributeValue().withN(familyId),
                                new AttributeValue().withN(comment.getDynamicId())))
                        .withAttributeUpdates(map));
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }
        }
        // bret reflects only the comment put; a failed commentNum update is logged and does not
        // change it.
        callBack.onPostExecute(bret);

        // The notification is published whenever an arn is cached, whether bret is true or false.
        FBMessage msg = new FBMessage();

        msg.setType("system_new_comment");
        msg.setDynamicId(comment.getDynamicId());
        msg.setFromNickName(comment.getPublicNickName());
        msg.setFromId(comment.getPostId());
        msg.setUpdateTime(comment.getUpdateTime());
        String snsArn = mLocalData.getString(AppKeys.genSnsArnKey(familyId), "");
        if (!"".equals(snsArn))
        {
            mClientManager.sns().publishToTopic(snsArn, msg);
        }
    }


    /**
     * Queries commentDb for one post's comments whose commentGid is greater than startCommentId,
     * with a consistent read and at most limit items, then returns them sorted by update time,
     * newest first. Passing 0 starts from the first comment; passing the highest id already shown
     * returns only later ones. The limit is applied by the query before the sort, so the sort
     * orders only the page returned. The result is null on error or when nothing matched, never an
     * empty list.
     */
    public List<Comment> readComments(String dynamicId, long startCommentId, int limit)
    {
        List<Comment> retList = null;

        try
        {
            Condition c = new Condition();
            // Ids are numeric in the table, so the cursor is sent as an N value built from the
            // long.
            c.withAttributeValueList(new AttributeValue().withN(String.valueOf(startCommentId)));
            c.withComparisonOperator(ComparisonOperator.GT);
            QueryRequest qr = new QueryRequest();
            qr.withTableName(COMMENT_TABLE_NAME)
                    .withConsistentRead(true)
                    .withHashKeyValue(new AttributeValue().withN(dynamicId))
                    .withRangeKeyCondition(c)
                    .setLimit(limit);

            // The result is used without a null check; a null would throw here and the method
            // would return null through the catch.
            QueryResult result = mDBClient.query(qr);
            List<Map<String, AttributeValue>> list = result.getItems();
            if (list != null)
            {
                printList(list);
            }
            retList = AttributeValuesToCommentList(list);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
        return retList;
    }

    /**
     * Pages through all public posts in guangChangDb from the highest dynamicGid downward, since
     * scanIndexForward is false. dynamicId is the last id of the previous page and is passed as an
     * exclusive start key, so the next page starts just below it; for example, after a page ending
     * at id 120, passing "120" returns ids below 120. A null or empty dynamicId starts from the
     * newest post. The page is then re-sorted by update time, newest first, and is null when empty
     * or on error.
     */
    public List<DynamicItem> readPublicDynamics(String dynamicId, int limit)
    {
        List<DynamicItem> retList = null;

        try
        {
            // Every row in this table has the same hash value, the number form of
            // DynamicItem.PUBLIC, so one query covers all public posts.
            QueryRequest qr = new QueryRequest()
                    .withHashKeyValue(new AttributeValue().withN(String.valueOf(DynamicItem.PUBLIC)));

            if (!UtilFuncs.isStrNullOrEmpty(dynamicId))
            {
                // The start key must repeat the hash value along with the range value, matching
                // the table's two-part key.
                qr.withExclusiveStartKey(
                        new Key(new AttributeValue().withN(String.valueOf(DynamicItem.PUBLIC)),
                                new AttributeValue().withN(
                                        dynamicId)));
            }
            qr.setScanIndexForward(false);
            qr.withTableName(DYNAMIC_GUANGCHANG_TABLE_NAME)
                    .withLimit(limit);

            QueryResult result = mDBClient.query(qr);
            if (result != null)
            {
                List<Map<String, AttributeValue>> list = result.getItems();
                retList = AttributeValuesToDynamicList(list);
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
        return retList;
    }

    /**
     * Reads one family's posts from dynamicDb whose dynamicGid is greater than startId, at most
     * limit of them in ascending id order, with a consistent read. For example, startId 0 and
     * limit 20 returns the first 20 ids; those items are then re-sorted by update time, newest
     * first. Returns null on error or when nothing matched.
     */
    public List<DynamicItem> readDynamicItems(String familyId, long startId, int limit)
    {
        List<DynamicItem> retList = null;

        try
        {
            Condition c = new Condition();
            c.withAttributeValueList(new AttributeValue().withN(String.valueOf(startId)));
            c.withComparisonOperator(ComparisonOperator.GT);

            QueryRequest qr = new QueryRequest();
            qr.withTableName(DYNAMIC_TABLE_NAME)
                    .withConsistentRead(true)
                    .withHashKeyValue(new AttributeValue().withN(familyId))
                    .withRangeKeyCondition(c)
                    .setLimit(limit);

            QueryResult result = mDBClient.query(qr);
            List<Map<String, AttributeValue>> list = result.getItems();
            retList = AttributeValuesToDynamicList(list);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }

        return retList;
    }

    /**
     * Builds a Comment from each attribute map and sorts the list with commentComparator; a null
     * or empty input gives null rather than an empty list, which callers of readComments have to
     * expect.
     */
    private List<Comment> AttributeValuesToCommentList(List<Map<String, AttributeValue>> list)
    {
        if (list != null && list.size() > 0)
        {
            List<Comment> list1 = new ArrayList<Comment>();
            for (Map<String, AttributeValue> map : list)
            {
                Comment comment = new Comment(map);
                list1.add(comment);
            }
            Collections.sort(list1, commentComparator);

            return list1;
        }
        return null;
    }

    /**
     * Same conversion for posts, sorted newest first with dynamicComparator; null or empty input
     * again yields null.
     */
    private List<DynamicItem> AttributeValuesToDynamicList(List<Map<String, AttributeValue>> list)
    {
        if (list != null && list.size() > 0)
        {
            List<DynamicItem> list1 = new ArrayList<DynamicItem>();
            for (Map<String, AttributeValue> map : list)
            {
                DynamicItem dItem = new DynamicItem(map);
                list1.add(dItem);
            }
            Collections.sort(list1, dynamicComparator);

            return list1;
        }
        return null;
    }

    /**
     * Puts one whole item into the named table, replacing any item with the same key. It returns
     * true only when the result reports more than zero consumed capacity units; any exception is
     * logged and gives false.
     */
    private boolean putItem(Map<String, AttributeValue> map, String tableName)
    {
        boolean bret = false;
        try
        {
            PutItemRequest request = new PutItemRequest().withTableName(tableName).withItem(map);
            PutItemResult pRet = mDBClient.putItem(request);

            if (pRet.getConsumedCapacityUnits() > 0)
            {
                bret = true;
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }

        return bret;
    }

    // 建表操作
    private void createTable(String tableName, String key, ScalarAttributeType hashKeyType,
                             String rangeKey, ScalarAttributeType rangeKeyType)
    {
        // The hash key is always defined; the range key is added only when its name is non-empty.
        KeySchemaElement kse = new KeySchemaElement().withAttributeName(key)
                .withAttributeType(hashKeyType);
        KeySchema ks = new KeySchema().withHashKeyElement(kse);
        // An empty rangeKey makes a hash-only table, and the rangeKeyType passed in is then not
        // used.
        if (!"".equals(rangeKey))
        {
            kse = new KeySchemaElement().withAttributeName(rangeKey)
                    .withAttributeType(rangeKeyType);
            ks = ks.withRangeKeyElement(kse);
        }
        // Every table made here gets 10 read and 5 write capacity units.
        ProvisionedThroughput pt = new ProvisionedThroughput().withReadCapacityUnits(10L)
                .withWriteCapacityUnits(5L);

        CreateTableRequest request = new CreateTableRequest().withTableName(tableName)
                .withKeySchema(ks)
                .withProvisionedThroughput(pt);
        // The request is only issued; this method does not wait for the new table to become
        // active.
        mDBClient.createTable(request);
    }

    /**
     * Compares one listTables answer with the schema rows below and creates each table whose name
     * is missing, so on later runs nothing is created. The whole loop sits in one try, so an
     * exception from any createTable ends it and the tables after that row are not created on this
     * run.
     */
    private void createTables()
    {
        try
        {
            List<String> tables = mDBClient.listTables().getTableNames();
            // Each row is table name, hash key name, hash key type, range key name, range key
            // type; an empty range name marks a hash-only table, where the trailing "S" is
            // ignored. Types are "N" for numbers and "S" for strings as read by
            // ScalarAttributeType.fromValue.
            String[][] schemas = {
                    {DYNAMIC_TABLE_NAME, FAMILY_INFO_COLUMNS.FAMILY_ID, "N", "dynamicGid", "N"},
                    {DYNAMIC_GUANGCHANG_TABLE_NAME, "isPublic", "N", "dynamicGid", "N"},
                    {COMMENT_TABLE_NAME, "dynamicGid", "N", "commentGid", "N"},
                    {USER_TABLE_NAME, "userName", "S", "", "S"},
                    {FAMILY_INFO_TABLE, FAMILY_INFO_COLUMNS.FAMILY_ID, "N",
                            FAMILY_INFO_COLUMNS.FAMILY_KEY, "N"},
                    {FAMILY_SIMPLE_INFO_TABLE, FAMILY_INFO_COLUMNS.FAMILY_ID, "N", "", "S"},
                    {COUNTER_TABLE, COUNTER_KEY, "S", "", "S"}};
            for (String[] schema : schemas)
            {
                // Matching is by exact table name; an existing table is left as it is even if its
                // key schema differs from the row.
                if (!tables.contains(schema[0]))
                {
                    createTable(schema[0], schema[1], ScalarAttributeType.fromValue(schema[2]),
                            schema[3], ScalarAttributeType.fromValue(schema[4]));
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Issues an UpdateItem on the counter row named typeKey that adds 1 to counterValue and asks
     * for the updated value back. Because the addition happens on the server, two concurrent
     * callers get different numbers. If the row does not exist yet it is created and the first id
     * is "1"; a counter at 41 yields "42". The empty string is returned when the result is null,
     * lacks the attribute, or any exception occurs.
     */
    private String genId(String typeKey)
    {
        try
        {
            UpdateItemRequest uir = new UpdateItemRequest().withTableName(COUNTER_TABLE);
            Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();
            AttributeValueUpdate avu =
                    new AttributeValueUpdate().withAction(AttributeAction.ADD).withValue
                            (new AttributeValue().withN("1"));

            map.put(COUNTER_VALUE, avu);
            uir.withAttributeUpdates(map).withKey(new Key(new AttributeValue().withS(typeKey)));
            // UPDATED_NEW is what makes the new counter value appear in the result; without it
            // there would be nothing to return.
            uir.withReturnValues(ReturnValue.UPDATED_NEW);
            UpdateItemResult result = mDBClient.updateItem(uir);

            if (result != null)
            {
                // A null attribute map throws here and is caught, so the method returns the empty
                // string.
                if (result.getAttributes().containsKey(COUNTER_VALUE))
                {
                    AttributeValue av = result.getAttributes().get(COUNTER_VALUE);
                    String n = av.getN();
                    FBLog.d(isLog,LOGTAG,"genId for key=" + typeKey + ", id=" + n);

                    return n;
                }
            }

        }
        catch (Exception e)
        {
            FBLog.e(e);
        }

        return "";
    }

    /**
     * Next family id from the familyId counter row, or the empty string on failure.
     */
    private String genFamilyId()
    {
        return genId(FAMILYID_KEY);
    }

    /**
     * Next post id from the dynamicId counter row, or the empty string on failure.
     */
    private String genDynamicId()
    {
        return genId(DYNAMICID_KEY);
    }

    /**
     * Next comment id from the commentId counter row, or the empty string on failure.
     */
    private String genCommentId()
    {
        return genId(COMMENTID_KEY);
    }

    /**
     * Creates a family in this order: a new id from the counter, an SNS topic for it, and one
     * batch write of the full record to familyInfoDb and a reduced record to familySimpleInfoDb.
     * On success it caches the family key, name and topic arn, adds the id to the user's family
     * set and subscribes the user's queue to the topic. It returns the new id, or the empty string
     * when the batch result has no responses or any exception occurs. familyKey must be a numeric
     * string, since it is stored as an N value and forms the range key.
     */
    public String createFamily(String familyName, String userName, String familyKey)
    {
        String familyId = "";
        try
        {
            familyId = genFamilyId();

            String familyArn = mClientManager.sns().createFamilyTopic(familyId);


            Map<String, List<WriteRequest>> wrMap = new HashMap<String, List<WriteRequest>>();

            BatchWriteItemRequest bwir = new BatchWriteItemRequest();

            FBLog.d(isLog,LOGTAG, "genFamilyIdVerifyCode::code=" + familyId);

            Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
            // The full record starts with the creating user as admin and as the only element of
            // both members and members_nickname; members_nickname here holds the user name.
            map.put("familyName", new AttributeValue().withS(familyName));
            map.put("familyId", new AttributeValue().withN(familyId));
            map.put("familyKey", new AttributeValue().withN(familyKey));
            map.put("adminUserName", new AttributeValue().withS(userName));
            map.put("members_nickname", new AttributeValue().withSS(userName));
            map.put("members", new AttributeValue().withSS(userName));
            map.put("snsArn", new AttributeValue().withS(familyArn));
            // createTime is stored as text in this pattern, formatted in the device's default time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            map.put("createTime", new AttributeValue().withS(format.format(new Date())));
            PutRequest pr = new PutRequest().withItem(map);
            FBLog.d(isLog,LOGTAG,"createFamily:PutItemRequest=" + pr.toString());
            WriteRequest wr = new WriteRequest().withPutRequest(pr);
            List<WriteRequest> wrList = new ArrayList<WriteRequest>();
            wrList.add(wr);
            wrMap.put(FAMILY_INFO_TABLE, wrList);


            // The reduced record holds exactly the attributes readFamilyInfos asks for, so it can
            // be read by familyId alone without knowing the family key.
            map = new HashMap<String, AttributeValue>();
            map.put("familyName", new AttributeValue().withS(familyName));
            map.put("familyId", new AttributeValue().withN(familyId));
            map.put("familyKey", new AttributeValue().withN(familyKey));
            map.put("snsArn", new AttributeValue().withS(familyArn));
            pr = new PutRequest().withItem(map);
            FBLog.d(isLog,LOGTAG, "createFamily:PutItemRequest=" + pr.toString());
            wr = new WriteRequest().withPutRequest(pr);
            List<WriteRequest> wrList1 = new ArrayList<WriteRequest>();
            wrList1.add(wr);
            wrMap.put(FAMILY_SIMPLE_INFO_TABLE, wrList1);


            bwir.withRequestItems(wrMap);

            BatchWriteItemResult bwiResult = mDBClient.batchWriteItem(bwir);
            FBLog.d(isLog,LOGTAG, "createFamily::bwir=" + bwir.toString() + ",result=" +
                    bwiResult
                    .toString());

            // A missing or empty responses map counts as failure, and the id is then replaced by
            // the empty string.
            if (bwiResult.getResponses() != null && bwiResult.getResponses().size() > 0)
            {
                mLocalData.putString(AppKeys.genFamilyKeyKey(familyId), familyKey);
                mLocalData.putString(AppKeys.genFamilyNameKey(familyId), familyName);
                mLocalData.putString(AppKeys.genSnsArnKey(familyId), familyArn);

                // updateUserFamilyId has no catch of its own; if it throws, the outer catch
                // returns the empty string although both records and the local cache were already
                // written.
                updateUserFamilyId(userName, familyId, AttributeAction.ADD);

                boolean bret = false;
                String snsArn = familyArn;
                // Queue details come from the cache that readFamilysOfUser fills, and are empty
                // strings if it has not run for this user.
                String sqsArn = mLocalData.getString(AppKeys.genSqsArnKey(userName), "");
                String queueUrl = mLocalData.getString(AppKeys.genQueueUrlKey(userName), "");

                // The subscription outcome is only logged and does not change the returned id.
                bret = mClientManager.sns().subscribe(snsArn, sqsArn, queueUrl);

                if (bret)
                {
                    FBLog.d(isLog,LOGTAG,"关注snsArn:" + snsArn + "成功");
                }
                else
                {
                    FBLog.d(isLog,LOGTAG,"关注snsArn:" + snsArn + "失败");
                }

            }
            else
            {
                familyId = "";
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
            familyId = "";
        }

        return familyId;
    }

    /**
     * Deletes userName from the members set of the family record keyed by familyId and familyKey
     * and asks for the whole updated item back. If the update consumed capacity and returned
     * attributes, the method clears the cached family name and key, and when the record has a
     * familyName it also publishes system_exit_family and tries up to twice to unsubscribe. It
     * then removes the family from the user's own family set and returns true; in all other cases
     * it returns false. The cached snsArn for the family is left in place.
     */
    public boolean removeUserFromFamily(String userName, String familyId, String familyKey)
    {
        boolean ret = false;

        try
        {
            UpdateItemRequest uir = new UpdateItemRequest();
            Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();

            // DELETE with a string set removes only the listed elements, here the one user name;
            // members_nickname is not touched.
            AttributeValueUpdate s1 =
                    new AttributeValueUpdate().withValue(new AttributeValue().withSS(userName))
                            .withAction
                                    (AttributeAction.DELETE);

            map.put(FAMILY_INFO_COLUMNS.MEMBERS, s1);

            uir.withTableName(FAMILY_INFO_TABLE)
                    .withKey(new Key(new AttributeValue().withN(familyId), new
                            AttributeValue()
                            .withN(familyKey)))
                    .withReturnValues(ReturnValue.ALL_NEW)
                    .withAttributeUpdates(map);

            UpdateItemResult ur = mDBClient.updateItem(uir);

            FBLog.d(isLog,LOGTAG,"addUserToFamily:requet = " + uir.toString() +
                    "result=" +
                    ur.toString());

            // 返回值
            if (ur.getConsumedCapacityUnits() > 0)
            {
                // Without returned attributes nothing local changes and the method returns false.
                if (ur.getAttributes() != null)
                {
                    AttributeValue av = null;
                    av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.FAMILY_NAME);
                    {
                        if (av != null)
                        {
                            String familyName = av.getS();
                            FBLog.d(isLog,LOGTAG,"addUserToFamily:familyName = " + familyName);
                            // The entries are overwritten with empty strings, which readers using
                            // an empty default cannot tell from entries that were never set.
                            mLocalData.putString(AppKeys.genFamilyNameKey(familyId), "");
                            mLocalData.putString(AppKeys.genFamilyKeyKey(familyId), "");


                            av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.SNS_ARN);
                            {
                                if (av != null)
                                {
                                    String snsArn = av.getS();

                                    FBMessage msg = new FBMessage();
                                    msg.setType("system_exit_family");
                                    msg.setFromId(userName);
                                    msg.setFromNickName(mLocalData.getString(AppKeys
                                            .genNickNameKey(userName), ""));
                                    msg.setFamilyName(familyName);
                                    msg.setUpdateTime(new Date().getTime());

                                    // The exit message goes out before unsubscribing.
                                    mClientManager.sns().publishToTopic(snsArn, msg);

                                    // At most two unsubscribe attempts: a true result ends the
                                    // loop, while a false result or a caught exception leads to
                                    // one more try.
                                    for (int i = 0; i < 2; i++)
                                    {
                                        try
                                        {
                                            boolean bret = mClientManager.sns().unSubscribe
                                                    (snsArn);

                                            if (bret)
                                            {
                                                FBLog.d(isLog,LOGTAG,
                                                        "[addUserToFamily]取消关注snsArn:" +
                                                                snsArn
                                                                +
                                                                "成功");
                                                break;
                                            }
                                            else
                                            {
                                                FBLog.d(isLog,LOGTAG,
                                                        "[addUserToFamily]取消关注snsArn:" +
                                                                snsArn
                                                                +
                                                                "失败");
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            FBLog.e(ex);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // This runs whenever attributes came back, even when the record had no
                    // familyName, so the user's family set is updated in that case too.
                    updateUserFamilyId(userName, familyId, AttributeAction.DELETE);
                    ret = true;
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
        return ret;
    }

    /**
     * Adds userName to the members set of the family record keyed by familyId and familyKey and
     * reads back the whole updated item. When that item has a familyName, the family's name, key,
     * member nick names, members and topic arn are cached, the user's queue is subscribed with up
     * to two tries, the family id is added to the user's record and a private announcement post is
     * written. It returns true only in that branch.
     */
    public boolean addUserToFamily(String userName, String familyId, String familyKey)
    {
        boolean ret = false;

        try
        {
            UpdateItemRequest uir = new UpdateItemRequest();
            Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();

            // ADD on a string set forms a union, so adding a user who is already a member leaves
            // the set unchanged and still succeeds.
            AttributeValueUpdate s =
                    new AttributeValueUpdate().withValue(new AttributeValue().withSS(userName))
                            .withAction
                                    (AttributeAction.ADD);

            map.put(FAMILY_INFO_COLUMNS.MEMBERS, s);

            uir.withTableName(FAMILY_INFO_TABLE)
                    .withKey(new Key(new AttributeValue().withN(familyId), new
                            AttributeValue()
                            .withN(familyKey)))
                    .withReturnValues(ReturnValue.ALL_NEW)
                    .withAttributeUpdates(map);

            UpdateItemResult ur = mDBClient.updateItem(uir);

            FBLog.d(isLog,LOGTAG, "addUserToFamily:requet = " + uir.toString() +
                    "result=" +
                    ur.toString());

            // 返回值
            if (ur.getConsumedCapacityUnits() > 0)
            {
                // Without returned attributes the method returns false and caches nothing.
                if (ur.getAttributes() != null)
                {
                    AttributeValue av = null;
                    av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.FAMILY_NAME);
                    {
                        if (av != null)
                        {
                            String familyName = av.getS();
                            FBLog.d(isLog,LOGTAG,"addUserToFamily:familyName = " + familyName);
                            // The family key is cached from the argument, since the member used it
                            // to address the record.
                            mLocalData.putString(AppKeys.genFamilyNameKey(familyId), familyName);
                            mLocalData.putString(AppKeys.genFamilyKeyKey(familyId), familyKey);

                            av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.MEMBERS_NICKNAME);

                            if (av != null)
                            {
                                // The set is cached as the single string that
                                // StringUtils.strListToStr builds from it.
                                List<String> memberList = av.getSS();
                                String memberStr = StringUtils.strListToStr(memberList);
                                mLocalData
                                        .putString(AppKeys.genFamilyMemberNickNames(familyId),
                                                memberStr);
                            }

                            av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.MEMBERS);

                            if (av != null)
                            {
                                List<String> memberList = av.getSS();
                                String memberStr = StringUtils.strListToStr(memberList);
                                mLocalData.putString(AppKeys.genFamilyMemberKey(familyId),
                                        memberStr);
                            }

                            av = ur.getAttributes().get(FAMILY_INFO_COLUMNS.SNS_ARN);
                            if (av != null)
                            {
                                String snsArn = av.getS();
                                mLocalData.putString(AppKeys.genSnsArnKey(familyId), snsArn);

                                // Both values are read from the cache that readFamilysOfUser fills
                                // and fall back to empty strings.
                                String sqsArn = mLocalData.getString(AppKeys.genSqsArnKey
                                        (userName), "");
                                String queueUrl = mLocalData.getString(AppKeys.genQueueUrlKey
                                        (userName), "");

                                // At most two subscription attempts; the system_new_join message
                                // is published only from the successful one, so when both fail no
                                // join message is sent.
                                for (int i = 0; i < 2; i++)
                                {
                                    try
                                    {
                                        boolean bret = mClientManager.sns().subscribe(snsArn, sqsArn, queueUrl);
                                        if (bret)
                                        {
                                            FBLog.d(isLog,LOGTAG,
                                                    "[addUserToFamily]关注snsArn:" +
                                                            snsArn +
                                                            "成功");
                                            // 通知新用户加入
                                            FBMessage msg = new FBMessage();
                                            msg.setType("system_new_join");
                                            msg.setFromId(userName);
                                            msg.setFromNickName(mLocalData.getString(AppKeys
                                                    .genNickNameKey(userName), ""));
                                            msg.setFamilyName(familyName);
                                            msg.setUpdateTime(new Date().getTime());

                                            mClientManager.sns().publishToTopic(snsArn, msg);
                                            break;
                                        }
                                        else
                                        {
                                            FBLog.d(isLog,LOGTAG,
                                                    "[addUserToFamily]关注snsArn:" +
                                                            snsArn +
                                                            "失败");
                                        }

                                    }
                                    catch (Exception ex)
                                    {
                                        FBLog.e(ex);
                                    }
                                }


                            }

                            // Like in createFamily, an exception here is caught by the outer catch
                            // and the method returns false although the membership update already
                            // happened.
                            updateUserFamilyId(userName, familyId, AttributeAction.ADD);

                            // 把加入信息发送到动态中
                            DynamicItem dItem = new DynamicItem();
                            // The announcement text and publisher name come from the nick name in
                            // AppSettings, while publishId is the userName argument.
                            dItem.setDynamicType("type_text");
                            dItem.setContent(AppSettings.getInstance().getNickName() +
                                    mContext.getResources().getString(R.string.joined_family) +
                                    familyName);
                            dItem.setmFamilyId(familyId);
                            dItem.setPublishId(userName);
                            dItem.setmPublishName(AppSettings.getInstance().getNickName());
                            dItem.setUpdateTime(new Date().getTime());
                            // PRIVATE keeps the announcement out of guangChangDb; it is written
                            // only to the family's posts.
                            dItem.setIsPublic(DynamicItem.PRIVATE);
                            dItem.setmAvatarUrl(AppSettings.getInstance().getMyAvatarFileKey());

                            // putDynamicItem runs synchronously here, assigns the post a new id
                            // and also publishes a system_new_dynamic message; its result is
                            // ignored by the empty callback.
                            putDynamicItem(dItem, new IBooleanCallBack.Stub()
                            {
                                @Override
                                public void onPostExecute(boolean bRet) throws RemoteException
                                {


                                }
                            });
                            // The return value does not depend on whether the subscription or the
                            // announcement post succeeded.
                            ret = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
        return ret;
    }

    public boolean requestToJoinFamily(String userName, String familyId)
    {
        return false;
    }

    public void test()
    {
        List<Map<String, AttributeValue>> ret = getUserList();

        for (Map<String, AttributeValue> item : ret)
        {
            for (String key : item.keySet())
            {
                FBLog.d(isLog,LOGTAG,"key:" + key + ",value:" + item.get(key).toString());

            }
        }
    }

    public void addUserToDb(String userName, String passWord, String sqsArn, String queueUrl)
    {
        // Nothing is written when either name is null or empty; putItem's result is dropped, so a
        // failed write shows only in the log. Because putItem replaces the whole item, calling
        // this for an existing user also drops attributes set later, such as familyId, nickName or
        // gender.
        if (!UtilFuncs.isStrNullOrEmpty(userName) && !UtilFuncs.isStrNullOrEmpty(passWord))
        {
            Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
            map.put("userName", new AttributeValue().withS(userName));
            map.put("passWord", new AttributeValue().withS(passWord));
            map.put("sqsArn", new AttributeValue().withS(sqsArn));
            map.put("queueUrl", new AttributeValue().withS(queueUrl));
            putItem(map, USER_TABLE_NAME);
        }
    }

    /**
     * Sets only the fields that were given, using PUT actions on the user's record, and asks for
     * the whole updated item back. Each of nickName, email, avatarUrl and gender that the item
     * then holds is copied into the local cache, so the cache ends up mirroring the server even
     * for fields not passed in. Returns true once the update returns attributes, false for an
     * empty userName, a null attribute map or any exception.
     */
    public boolean updateUserInfo(String userName,
                                  String nickName,
                                  String email,
                                  int gender,
                                  String avatarFileKey)
    {
        boolean bret = false;

        try
        {
            if (UtilFuncs.isStrNullOrEmpty(userName))
            {
                return bret;
            }
            UpdateItemRequest uir = new UpdateItemRequest();
            Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();

            if (!UtilFuncs.isStrNullOrEmpty(nickName))
            {
                AttributeValueUpdate s =
                        new AttributeValueUpdate().withValue(new AttributeValue().withS(nickName))
                                .withAction
                                        (AttributeAction.PUT);

                map.put("nickName", s);
            }

            if (!UtilFuncs.isStrNullOrEmpty(email))
            {
                AttributeValueUpdate s =
                        new AttributeValueUpdate().withValue(new AttributeValue().withS(email))
                                .withAction
                                        (AttributeAction.PUT);

                map.put("email", s);
            }

            // Only 0 and 1 count as a gender; any other value, such as -1 or 2, leaves the stored
            // gender unchanged.
            if (gender == 0 || gender == 1)
            {
                AttributeValueUpdate s =
                        new AttributeValueUpdate().withValue(new AttributeValue().withN(String
                                .valueOf(gender)))
                                .withAction
                                        (AttributeAction.PUT);

                map.put("gender", s);
            }

             // The avatar file key is stored under the attribute name avatarUrl, which is also
             // what readFamilysOfUser reads.
             if (!UtilFuncs.isStrNullOrEmpty(avatarFileKey))
            {
                AttributeValueUpdate s =
                        new AttributeValueUpdate().withValue(new AttributeValue().withS
                                (avatarFileKey))
                                .withAction
                                        (AttributeAction.PUT);

                map.put("avatarUrl", s);
            }

            uir.withTableName(USER_TABLE_NAME)
                    .withKey(new Key(new AttributeValue().withS(userName)))
                    .withReturnValues(ReturnValue.ALL_NEW)
                    .withAttributeUpdates(map);

            UpdateItemResult ur = mDBClient.updateItem(uir);

            FBLog.d(isLog,LOGTAG,"addUserToFamily:requet = " + uir.toString() +
                    "result=" +
                    ur.toString());


            // 返回账号信息
            if (ur.getAttributes() == null)
            {
                // Without returned attributes the local cache is left untouched and the method
                // reports false.
                return bret;
            }

            // Each field has its own try, so a missing attribute (get returns null) skips only
            // that field and keeps its earlier cached value.
            try
            {
                String nn = ur.getAttributes().get("nickName").getS();
                mLocalData.putString(AppKeys.genNickNameKey(userName), nn);
            }
            catch (Exception e)
            {
            }

            try
            {
                String email1 = ur.getAttributes().get("email").getS();
                mLocalData.putString(AppKeys.genEmailKey(userName), email1);
            }
            catch (Exception e)
            {
            }

            try
            {
                String avatarFileKey1 = ur.getAttributes().get("avatarUrl").getS();
                mLocalData.putString(AppKeys.genAvatarFileKey(userName), avatarFileKey1);
            }
            catch (Exception e)
            {
            }

            try
            {
                int gender1 = Integer.parseInt(ur.getAttributes().get("gender").getN());
                mLocalData.putInt(AppKeys.genGenderKey(userName), gender1);
            }
            catch (Exception e)
            {
            }

            // Failures in the per-field copies above do not change this result.
            bret = true;
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }

        return bret;
    }

    /**
     * Adds familyId to or deletes it from the string set named familyId on the user's record, as
     * chosen by action, and caches the resulting list under the user's family-id key. It has no
     * catch, so request failures reach the caller, and both callers let that fail their whole
     * operation.
     */
    private void updateUserFamilyId(String userName, String familyId, AttributeAction action)
    {
        UpdateItemRequest uir = new UpdateItemRequest();
        Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();

        AttributeValueUpdate s =
                new AttributeValueUpdate().withValue(new AttributeValue().withSS(familyId))
                        .withAction
                                (action);

        map.put("familyId", s);
        uir.withTableName(USER_TABLE_NAME)
                .withKey(new Key(new AttributeValue().withS(userName)))
                .withReturnValues(ReturnValue.ALL_NEW)
                .withAttributeUpdates(map);

        UpdateItemResult ur = mDBClient.updateItem(uir);

        FBLog.d(isLog,LOGTAG,"addUserToFamily:requet = " + uir.toString() +
                "result=" +
                ur.toString());

        // 返回账号信息
        if (ur.getAttributes() != null)
        {
            // the set is gone once its last family id is deleted
            AttributeValue av = ur.getAttributes().get("familyId");
            // With the attribute gone the cache is written from a null list, whatever
            // StringUtils.strListToStr makes of it.
            List<String> ss = av == null ? null : av.getSS();
            String familyIds = StringUtils.strListToStr(ss);
            mLocalData.putString(AppKeys.genFamilyIdKey(userName), familyIds);
        }
    }

    /**
     * Fetches the user's record and copies its avatar, nick name, email, gender, SQS arn and queue
     * URL into the local cache, then the user's family ids, and finally calls readFamilyInfos for
     * those families. This is where the queue details used by createFamily and addUserToFamily are
     * cached. Non-empty strings overwrite cached values; empty or missing ones leave them as they
     * were.
     */
    public void readFamilysOfUser(String userName)
    {
        try
        {
            if (!UtilFuncs.isStrNullOrEmpty(userName))
            {
                GetItemRequest qr = new GetItemRequest()
                        .withTableName(USER_TABLE_NAME)
                        .withKey(new Key(new AttributeValue().withS
                                (userName)));

                GetItemResult result = mDBClient.getItem(qr);

                if (result != null)
                {
                    FBLog.d(isLog,LOGTAG,"readFamilysOfUser:result=" + result.toString());
                    // The item is read only when the response reports consumed capacity.
                    if (result.getConsumedCapacityUnits() > 0)
                    {
                        Map<String, AttributeValue> map = result.getItem();

                        // Each attribute is read in its own try, so a missing one (a null from
                        // get) only skips that field and prints its stack trace.
                        try
                        {
                            String avatarFileKey = map.get("avatarUrl").getS();
                            if (!UtilFuncs.isStrNullOrEmpty(avatarFileKey))
                            {
                                mLocalData.putString(AppKeys.genAvatarFileKey(userName),
                                        avatarFileKey);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String nickName = map.get("nickName").getS();
                            if (!UtilFuncs.isStrNullOrEmpty(nickName))
                            {
                                mLocalData.putString(AppKeys.genNickNameKey(userName), nickName);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String email = map.get("email").getS();
                            if (!UtilFuncs.isStrNullOrEmpty(email))
                            {
                                mLocalData.putString(AppKeys.genEmailKey(userName), email);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            // Gender is cached whenever it parses as an int, with no range check
                            // here.
                            int gender = Integer.parseInt(map.get("gender").getN());
                            mLocalData.putInt(AppKeys.genGenderKey(userName), gender);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String sqsArn = map.get("sqsArn").getS();
                            if (!UtilFuncs.isStrNullOrEmpty(sqsArn))
                            {
                                mLocalData.putString(AppKeys.genSqsArnKey(userName), sqsArn);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            String queueUrl = map.get("queueUrl").getS();
                            if (!UtilFuncs.isStrNullOrEmpty(queueUrl))
                            {
                                mLocalData.putString(AppKeys.genQueueUrlKey(userName), queueUrl);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // A record without a familyId set makes this lookup throw; the outer catch
                        // logs it and readFamilyInfos is not called.
                        List<String> familyIdList = map.get("familyId").getSS();
                        if (familyIdList != null && familyIdList.size() > 0)
                        {
                            // The ids are cached before the family details are fetched, so the
                            // list is stored even if the batch read below fails.
                            mLocalData.putString(AppKeys.genFamilyIdKey(userName),
                                    StringUtils.strListToStr(familyIdList));

                            // 取族名id等信息
                            readFamilyInfos(familyIdList);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Reads name, key and topic arn for every given family in one BatchGetItem call against
     * familySimpleInfoDb, which needs only the family id as key, and caches the three values per
     * family. Null or empty input makes no request. Any exception, including a missing attribute
     * in one returned item, is logged and stops processing of the remaining items.
     */
    private void readFamilyInfos(List<String> familyIds)
    {
        if (familyIds != null)
        {
            int size = familyIds.size();

            try
            {
                if (size > 0)
                {
                    KeysAndAttributes kaa = new KeysAndAttributes();
                    List<Key> avList = new ArrayList<Key>();
                    for (String familyId : familyIds)
                    {
                        FBLog.d(isLog,LOGTAG,"familyId=" + familyId);
                        // Ids are sent as numbers because familyId is the numeric hash key of the
                        // simple table.
                        avList.add(new Key().withHashKeyElement(new AttributeValue().withN
                                (familyId)));
                    }

                    kaa = kaa.withKeys(avList);
                    // Only these four attributes are fetched, all of which createFamily writes to
                    // the simple record.
                    kaa = kaa.withAttributesToGet(FAMILY_INFO_COLUMNS.FAMILY_ID,
                            FAMILY_INFO_COLUMNS.FAMILY_KEY,
                            FAMILY_INFO_COLUMNS.FAMILY_NAME,
                            FAMILY_INFO_COLUMNS.SNS_ARN);

                    FBLog.d(isLog,LOGTAG,"kaa=" + kaa.toString());

                    Map<String, KeysAndAttributes> map = new HashMap<String, KeysAndAttributes>();
                    map.put(FAMILY_SIMPLE_INFO_TABLE, kaa);
                    BatchGetItemRequest bgir = new BatchGetItemRequest()
                            .withRequestItems(map);
                    FBLog.d(isLog,LOGTAG,"readFamilyInfos::request=" + bgir.toString());
                    BatchGetItemResult bgResult = mDBClient.batchGetItem(bgir);
                    List<Map<String, AttributeValue>> items = null;
                    if (bgResult != null)
                    {
                        // Responses are keyed by table name; a family that was not found is simply
                        // absent from the items.
                        BatchResponse br = bgResult.getResponses().get(FAMILY_SIMPLE_INFO_TABLE);

                        if (br != null)
                        {
                            items = br.getItems();
                            // 存本地
                            if (items != null)
                            {
                                // Each of the four values is read without a null check, so an item
                                // lacking one of them throws and ends this loop.
                                for (Map<String, AttributeValue> retmap : items)
                                {
                                    String fId = retmap.get(FAMILY_INFO_COLUMNS.FAMILY_ID).getN();
                                    String fName = retmap.get(FAMILY_INFO_COLUMNS.FAMILY_NAME).getS();
                                    String fKey = retmap.get(FAMILY_INFO_COLUMNS.FAMILY_KEY).getN();
                                    String snsArn = retmap.get(FAMILY_INFO_COLUMNS.SNS_ARN).getS();

                                    mLocalData.putString(AppKeys.genFamilyNameKey(fId), fName);
                                    mLocalData.putString(AppKeys.genFamilyKeyKey(fId), fKey);
                                    mLocalData.putString(AppKeys.genSnsArnKey(fId), snsArn);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }
        }
    }

    /**
     * Logs every attribute of every item; the list must not be null, which readComments checks
     * before calling it.
     */
    private void printList(List<Map<String, AttributeValue>> ret)
    {
        for (Map<String, AttributeValue> item : ret)
        {
            for (String key : item.keySet())
            {
                FBLog.d(isLog,LOGTAG,"key:" + key + ",value:" + item.get(key).toString());

            }
        }
    }

    /**
     * Returns the items of a single Scan of the user table; there is no catch here, so failures
     * reach the caller.
     */
    public List<Map<String, AttributeValue>> getUserList()
    {
        ScanRequest request = new ScanRequest();
        request.setTableName(USER_TABLE_NAME);
        ScanResult result = mDBClient.scan(request);
        return result.getItems();
    }

    /**
     * Orders comments by update time, newest first, by comparing the two longs directly; for times
     * 200 and 100 the 200 comment gets -1 and comes first. Equal times give 0, and since
     * Collections.sort is stable such comments keep the order the query returned.
     */
    Comparator<Comment> commentComparator = new Comparator<Comment>()
    {
        @Override
        public int compare(Comment lhs, Comment rhs)
        {
            return lhs.getUpdateTime() > rhs.getUpdateTime() ? -1
                    : lhs.getUpdateTime()
                    < rhs.getUpdateTime() ? 1 : 0;
        }
    };

    /**
     * Same newest-first ordering for posts; comparing instead of subtracting keeps large time
     * values from overflowing into a wrong sign, and posts with equal times keep their query
     * order.
     */
    Comparator<DynamicItem> dynamicComparator = new Comparator<DynamicItem>()
    {
        @Override
        public int compare(DynamicItem lhs, DynamicItem rhs)
        {
            return lhs.getUpdateTime() > rhs.getUpdateTime() ? -1
                    : lhs.getUpdateTime()
                    < rhs.getUpdateTime() ? 1 : 0;
        }
    };
}
