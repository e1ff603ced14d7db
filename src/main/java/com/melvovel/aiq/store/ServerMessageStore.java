/*
 * Declares operations on server messages, addressed either by id and solution or by type and
 * solution. Lookups come in two forms, full ServerMessage objects and lighter
 * ServerMessageMetaData, and the string variants take a JSONObject filter, one of them leaving out
 * the payload. Messages can be marked as read or notified. beginTransaction is paired with
 * endTransaction, whose flag reports whether the grouped work succeeded.
 */
package com.melvovel.aiq.store;

import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.protocol.ServerMessageMetaData;

import java.util.List;

import org.json.JSONObject;

public interface ServerMessageStore {

  void clean() throws StoreException;

  boolean delete(String id, String solution) throws StoreException;

  ServerMessage getActiveMessageByIdAndSolution(String id, String solution) throws StoreException;

  ServerMessageMetaData getActiveMessageMetaDataByIdAndSolution(String id, String solution) throws StoreException;

  List<ServerMessage> getActiveMessagesByTypeAndSolution(String type, String solution) throws StoreException;

  List<ServerMessageMetaData> getActiveMessagesMetaDataByTypeAndSolution(String type, String solution) throws StoreException;

  List<ServerMessageMetaData> getAllMessages() throws StoreException;

  List<ServerMessageMetaData> getAllRelevantUnnotifiedMessages() throws StoreException;

  List<ServerMessageMetaData> getAllUnreadMessages() throws StoreException;

  List<ServerMessageMetaData> getAllUnreadMessagesByTypeAndSolution(String type, String solution) throws StoreException;

  boolean insert(ServerMessageMetaData metaData) throws StoreException;

  void markAllMessagesAsNotified() throws StoreException;

  boolean markMessageAsRead(String id, String solution) throws StoreException;

  boolean update(ServerMessageMetaData metaData) throws StoreException;

  void beginTransaction() throws StoreException;

  void endTransaction(boolean successful) throws StoreException;

  /**
   * close is the only method here that declares no StoreException.
   */
  void close();

  String getActiveMessagesByTypeAndSolutionAsString(String type, JSONObject filter, String solution) throws StoreException;

  String getActiveMessageByIdAndSolutionAsString(String messageId, String solutionName) throws StoreException;

  String getActiveMessagesWithoutPayloadByTypeAndSolutionAsString(String type, JSONObject filter, String solution) throws StoreException;

}
